/* Stand-in for the host platform's BuildTreeListFilterEvent: a tree node was clicked and the list filter is rebuilt for it. */
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
    }
}
