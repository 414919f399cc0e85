/*
 * Stand-in for the host platform's form view: one page, with its show parameter, data model,
 * page cache (shared by all its plug-ins) and controls (made by kind from the form schema's
 * "controls"; an entry key gives an EntryGrid). It records what the plug-ins do to it, and click
 * and itemClick play the user.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FormView implements IFormView {

    private static final Map<String, Supplier<Control>> CONTROL_KINDS = new HashMap<>();

    static {
        CONTROL_KINDS.put("tab", Tab::new);
        CONTROL_KINDS.put("button", Button::new);
        CONTROL_KINDS.put("basedata", BasedataEdit::new);
        CONTROL_KINDS.put("html", Html::new);
        CONTROL_KINDS.put("split", SplitContainer::new);
        CONTROL_KINDS.put("attachment", AttachmentPanel::new);
        CONTROL_KINDS.put("custom", CustomControl::new);
        CONTROL_KINDS.put("entry", EntryGrid::new);
        CONTROL_KINDS.put("billlistap", BillList::new);
        CONTROL_KINDS.put("treeview", TreeView::new);
    }

    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private final List<String> invokedOperations = new ArrayList<>();
    private final List<Object> returnedData = new ArrayList<>();
    private final List<IFormView> formActions = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();
    private IFormView parentView;
    private OperationStatus status;
    private boolean closed;

    public FormView(String formId) {
        this(formId, null);
    }

    /** A page of that form; with data, the data is bound and counts as loaded. */
    public FormView(String formId, DynamicObject data) {
        this(parameterOf(formId), data);
    }

    private static FormShowParameter parameterOf(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return parameter;
    }

    public FormView(FormShowParameter parameter, DynamicObject data) {
        this.parameter = parameter;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        model = new FormDataModel(MetadataServiceHelper.getDataEntityType(parameter.getFormId()));
        if (data != null) {
            model.setDataEntity(data);
        }
        status = parameter.getStatus();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(getEntityId());
        String kind = type.getControls().getOrDefault(key, type.getProperty(key) instanceof EntryProp ? "entry" : key);
        Control control = CONTROL_KINDS.getOrDefault(kind, Control::new).get();
        control.setKey(key);
        control.setView(this);
        return control;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Whether the key was last made visible; null when never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    /** Whether the key was last enabled; null when never set. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The stub only keeps the parameter and opens no page, whereas the platform shows the
        // requested form.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The stub keeps only the message and ignores the options, type and listener, so the
        // listener is never called back; the platform shows a dialog and calls the listener with
        // the user's answer.
        confirms.add(message);
    }

    /** The messages of the confirms shown, in order. */
    public List<String> getConfirms() {
        return confirms;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parentView;
    }

    /** Host: the page that opened this one (both getParentView and getParentViewNoPlugin). */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    @Override
    public void invokeOperation(String operationKey) {
        // The stub only records the key and runs nothing, whereas the platform carries out the
        // named operation on the page.
        invokedOperations.add(operationKey);
    }

    public List<String> getInvokedOperations() {
        return invokedOperations;
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActions.add(view);
    }

    public List<IFormView> getFormActions() {
        return formActions;
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    /** Notifications in order, as "error: text", "tip: text" or "success: text". */
    public List<String> getNotifications() {
        return notifications;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData.add(data);
    }

    public List<Object> getReturnedData() {
        return returnedData;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OperationStatus getStatus() {
        return status;
    }

    /** The show parameter is kept on the page already, so there is nothing to cache. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    /** The plug-ins bound to this page (AbstractFormPlugin.setView), in binding order. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** Host: the user clicks the control; its click listeners get beforeClick, then click unless one cancelled. */
    public boolean click(String key) {
        Control control = getControl(key);
        List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(control);
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            EventObject event = new EventObject(control);
            listeners.forEach(l -> l.click(event));
        }
        return !before.isCancel();
    }

    /** Host: the user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control toolbar = getControl(toolbarKey);
        ItemClickEvent event = new ItemClickEvent(toolbar, itemKey);
        new ArrayList<>(toolbar.getItemClickListeners()).forEach(l -> l.accept(event));
    }
}
