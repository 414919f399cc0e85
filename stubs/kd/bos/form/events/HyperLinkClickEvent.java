/* Stand-in for the host platform's HyperLinkClickEvent: a click on a link in a list (source = the BillList). */
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    public HyperLinkClickEvent(Object source) {
        super(source);
    }
}
