/*
 * Stand-in for the host platform's AbstractFormPlugin: the base of form plug-ins. The host binds a
 * plug-in to its view with setView and then calls its hooks; the hooks do nothing here.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormView;

public class AbstractFormPlugin implements ClickListener {

    private IFormView view;

    /** Host: binds the plug-in to its page; a FormView also lists it among the page's plug-ins. */
    public void setView(IFormView view) {
        this.view = view;
        if (view instanceof FormView) {
            ((FormView) view).getPlugins().add(this);
        }
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addItemClickListener(this::itemClick);
        }
    }

    public void registerListener(EventObject e) {
    }

    public void initialize() {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }

    public void pageRelease(EventObject e) {
    }
}
