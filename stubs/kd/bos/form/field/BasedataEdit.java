/*
 * Stand-in for the host platform's BasedataEdit: a reference field's editor. selectF7() plays the
 * user opening its lookup: the listeners narrow it, and the rows of the referenced entity that pass
 * all their filters come back.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();
    private Boolean mustInput;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the field was last made required; null when never set. */
    public Boolean isMustInput() {
        return mustInput;
    }

    /** Host: opens the lookup and returns the rows it offers. */
    public List<DynamicObject> selectF7() {
        BasedataProp property = (BasedataProp) FormDataModel.findProperty(
                getView().getModel().getDataEntity().getDataEntityType(), getKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property);
        new ArrayList<>(listeners).forEach(l -> l.beforeF7Select(event));
        return MemoryStore.select(property.getBaseEntityId(), event.getCustomQFilters().toArray(new QFilter[0]), null);
    }
}
