/* Stand-in for the host platform's Tab: tab pages, the current one, and listeners told by select() when the user switches. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Host: makes a page current without telling the listeners. */
    public void setCurrentTab(String tabKey) {
        currentTab = tabKey;
    }

    /** Host: the user switches to that page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }
}
