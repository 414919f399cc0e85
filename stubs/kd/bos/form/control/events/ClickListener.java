/* Stand-in for the host platform's ClickListener: told before and at a click on a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    void click(EventObject evt);

    void beforeClick(BeforeClickEvent evt);
}
