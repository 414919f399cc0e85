/* Stand-in for the host platform's Control: a control of a page, known by its key, with its click and toolbar-item listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;

public class Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<Consumer<ItemClickEvent>> itemClickListeners = new ArrayList<>();
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public void addItemClickListener(Consumer<ItemClickEvent> listener) {
        itemClickListeners.add(listener);
    }

    public List<Consumer<ItemClickEvent>> getItemClickListeners() {
        return itemClickListeners;
    }
}
