/* Stand-in for the host platform's SplitContainer: a container whose panels can be hidden. */
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {

    private final Map<SplitDirection, Boolean> hidden = new EnumMap<>(SplitDirection.class);

    public void hidePanel(SplitDirection direction, boolean hide) {
        hidden.put(direction, hide);
    }

    /** Whether the panel was last hidden (true) or shown (false); null when never set. */
    public Boolean isPanelHidden(SplitDirection direction) {
        return hidden.get(direction);
    }
}
