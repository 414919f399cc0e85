/*
 * The form jobs, played as the host's form plays them: each test opens a stand-in view
 * with the form's show parameters and data under a parent view, binds the real plug-in, calls its
 * hooks (listeners, binding, property changes, clicks, operations, callbacks) and reads the view
 * state, the forms shown in the parent, the store and the operation logs.
 */
package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.formplugin.web.position.PositionAddDiaLogEdit;
import kd.hrmp.hbpm.formplugin.web.position.PositionFutureEdit;
import kd.hrmp.hbpm.formplugin.web.position.PositionFutureTipsPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionSortConfigEditPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionSortEditPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionTplApplicationscopeEdit;

class FormJobsTest extends HostTestBase {

    /**
     * Builds a form under app homs, with rights checked against homs. Each view gets a fresh
     * parent view of hbpm_positionhr, so whatever the plug-in opens, notifies or targets in the
     * parent can be read back from that parent alone.
     */
    static FormView view(String form, DynamicObject data, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(form);
        parameter.setAppId("homs");
        parameter.setCheckRightAppId("homs");
        // params are read in pairs: the even slot is the key, cast to String, and the next slot is
        // its value. An odd-length array throws on the last key.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView view = new FormView(parameter, data);
        view.setParentView(new FormView("hbpm_positionhr"));
        return view;
    }

    static EventObject event() {
        return new EventObject("host");
    }

    /**
     * Success flag plus an empty id list; tests feed it to afterDoOperation to play one finished
     * operation by its key.
     */
    static AfterDoOperationEventArgs after(String operation, boolean success) {
        return new AfterDoOperationEventArgs(new FormOperate(operation), new OperationResult(success, List.of()));
    }

    /**
     * The property is found by key in the form's entity type, so propertyChanged names the same
     * field the model changed. The test sets the new value on the model itself before calling this
     * hook.
     */
    static PropertyChangedArgs changed(String form, String key) {
        return new PropertyChangedArgs(FormDataModel.findProperty(MetadataServiceHelper.getDataEntityType(form), key));
    }

    /**
     * The cast holds for views built by view(), whose parent is always a FormView.
     */
    static FormView parent(FormView view) {
        return (FormView) view.getParentView();
    }

    /**
     * Keeps row order, and tests compare the result with List.of, so the order in which the
     * plug-in fills rows or filters a picker is part of what is asserted.
     */
    static List<Long> ids(List<DynamicObject> rows, String key) {
        return rows.stream().map(r -> r.getLong(key)).collect(Collectors.toList());
    }

    /**
     * What the base-data picker on key would offer, in its order; this is how the tests read the
     * filters a plug-in put on a field.
     */
    static List<Long> pickerIds(FormView view, String key) {
        return ids(((BasedataEdit) view.getControl(key)).selectF7(), "id");
    }

    /**
     * Shaped like one applicationscope entry row.
     */
    static Map<String, Object> applicationScope(long org, boolean subordinates) {
        return Map.of("adminorg", org, "containssubordinate", subordinates);
    }

    /**
     * The exception rows use their own keys, exceptionadminorg and excontainssubordinate, not the
     * application-scope keys.
     */
    static Map<String, Object> exceptionScope(long org, boolean subordinates) {
        return Map.of("exceptionadminorg", org, "excontainssubordinate", subordinates);
    }

    /**
     * Every template starts enabled with issetscope "1". Caller pairs are appended after these,
     * and templateScopeValidation relies on a later issetscope "0" being the stored value.
     */
    static long template(Object... nameValues) {
        List<Object> all = new ArrayList<>(List.of("enable", "1", "issetscope", "1"));
        all.addAll(List.of(nameValues));
        return add("hbpm_positiontpl", all.toArray()).getLong("id");
    }

    /**
     * Stores homs parameters for one business org, with the template switch on and radiogroupfield
     * set to mode. The JSON is built as text, so mode is inserted verbatim.
     */
    static void systemParameters(long org, String mode) {
        add("bos_appparam", "app", "homs", "org", org, "data", "{\"openpositiontpl\":true,\"radiogroupfield\":\"" + mode + "\"}");
    }

    /**
     * The operation logs written so far; the scope tests count them to tell which refusals are
     * logged.
     */
    static List<OpLogAppInfo> logs() {
        return ServiceFactory.getService(ILogService.class).getLogs();
    }

    /**
     * Throws on an empty list, so a test must have seen at least one notification first.
     */
    static String last(List<String> notes) {
        return notes.get(notes.size() - 1);
    }

    /** The plug-in bound to the view, through the hooks the host calls when it opens the form. */
    static <T extends AbstractFormPlugin> T open(T plugin, FormView view) {
        // The order follows how the form opens: the plug-in is bound first so it can reach the
        // view, then the listeners are registered, then the two binding hooks run. The future-edit
        // tests bind and call only afterBindData instead.
        bind(plugin, view);
        plugin.registerListener(event());
        plugin.beforeBindData(event());
        plugin.afterBindData(event());
        return plugin;
    }

    static PositionAddDiaLogEdit dialog(FormView view) {
        return open(new PositionAddDiaLogEdit(), view);
    }

    /**
     * The template field's state is read from two places: enablement on the view, required-ness on
     * the control.
     */
    static void assertTemplateField(FormView view, boolean enabled, boolean mustInput) {
        assertEquals(enabled, view.getEnable("positiontpl"));
        assertEquals(mustInput, ((BasedataEdit) view.getControl("positiontpl")).isMustInput());
    }

    /** The dialog presets the org, offers permitted orgs and covering templates, and opens the new position bill in the parent. */
    @Test
    void addPositionDialog() {
        org(10, "R", 0, "org", 500L);
        org(11, "S", 0, "org", 500L);
        systemParameters(500, "2");
        long coveringTemplate = template("applicationscope", List.of(applicationScope(10, false)));
        template("applicationscope", List.of(applicationScope(11, false)));
        grant("homs", "hbpm_positionhr", "47150e89000000ac", 10);
        // orgId presets the admin org. There is no data object, so the model starts empty.
        FormView view = view("hbpm_addpositiondialog", null, "orgId", 10L);
        PositionAddDiaLogEdit plugin = dialog(view);
        // Org 10 belongs to business org 500, whose mode is "2", and a template covers org 10: the
        // field is enabled and required.
        assertTemplateField(view, true, true);
        // Only org 10 is granted, so org 11 is missing from the admin-org picker even though it
        // exists.
        assertEquals(List.of(10L), pickerIds(view, "adminorg"));
        // The template scoped to org 11 does not reach org 10, so only the covering template is
        // offered.
        assertEquals(List.of(coveringTemplate), pickerIds(view, "positiontpl"));
        view.getModel().setValue("positiontpl", coveringTemplate);
        // Only a successful operation with this exact key opens the bill.
        plugin.afterDoOperation(after("donothing_comfirm", true));
        BillShowParameter shown = (BillShowParameter) parent(view).getShownForms().get(0);
        assertEquals("hbpm_positionhr", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // Custom parameters arrive as text: the template id, the admin org "10" and the operation
        // "refresh".
        assertEquals(String.valueOf(coveringTemplate), shown.getCustomParam("positiontpl"));
        assertEquals("10", shown.getCustomParam("adminorg"));
        assertEquals("refresh", shown.getCustomParam("operation"));
        // The dialog records the parent as its form action before it closes.
        assertEquals(List.of(parent(view)), view.getFormActions());
        assertTrue(view.isClosed());
    }

    /** No covering template, mode 3, no parameters, an org change, no org, a failed confirm, a virtual org, no permission. */
    @Test
    void addPositionDialogRules() {
        org(10, "R", 0, "org", 500L);
        // Org 11 is virtual and sits in business org 501, whose mode is "3". Org 12's business org
        // 502 has no parameters at all.
        org(11, "S", 0, "org", 501L, "isvirtualorg", true);
        org(12, "Q", 0, "org", 502L);
        systemParameters(500, "2");
        systemParameters(501, "3");
        long templateId = template("applicationscope", List.of(applicationScope(12, false)));
        FormView view = view("hbpm_addpositiondialog", null, "orgId", 10L);
        PositionAddDiaLogEdit plugin = dialog(view);
        // Here no template covers org 10, and the field comes out disabled and optional although
        // org 500's mode is still "2".
        assertTemplateField(view, false, false);
        // This test grants nothing, so the admin-org picker is empty.
        assertEquals(List.of(), pickerIds(view, "adminorg"));
        view.getModel().setValue("positiontpl", templateId);
        view.getModel().setValue("adminorg", 11L);
        // propertyChanged is called by the test after setValue, and changing the org clears the
        // previously chosen template.
        plugin.propertyChanged(changed("hbpm_addpositiondialog", "adminorg"));
        assertNull(view.getModel().getValue("positiontpl"));
        // For org 11, under mode "3", the field is enabled but not required, even with no template
        // covering org 11.
        assertTemplateField(view, true, false);
        // A failed confirm and a successful operation with another key both open nothing and leave
        // the dialog open.
        plugin.afterDoOperation(after("donothing_comfirm", false));
        plugin.afterDoOperation(after("save", true));
        assertTrue(parent(view).getShownForms().isEmpty());
        assertFalse(view.isClosed());
        plugin.afterDoOperation(after("donothing_comfirm", true));
        // With virtual org 11 selected, the bill opens without an adminorg parameter.
        assertNull(parent(view).getShownForms().get(0).getCustomParam("adminorg"));
        view.getModel().setValue("adminorg", null);
        plugin.propertyChanged(changed("hbpm_addpositiondialog", "adminorg"));
        // With no org selected, the template field is disabled again.
        assertEquals(false, view.getEnable("positiontpl"));
        FormView otherView = view("hbpm_addpositiondialog", null, "orgId", 12L);
        dialog(otherView);
        // Org 12 is covered by a template but its business org has no parameters, and the field
        // stays disabled and optional.
        assertTemplateField(otherView, false, false);
    }

    /** A template covers its scope orgs and, with subordinates, whole-segment descendants, unless an exception does. */
    @Test
    void templateScopeCoverage() {
        // Tree: R(1) over A(2) over B(3), and R over AB(4). The long numbers are segments joined
        // by "!".
        org(1, "R", 0);
        org(2, "A", 1, "structlongnumber", "R!A");
        org(3, "B", 2, "structlongnumber", "R!A!B");
        org(4, "AB", 1, "structlongnumber", "R!AB");
        // underA: A with subordinates, except B alone. underRoot: R with subordinates, except B
        // with its subordinates.
        long underA = template("applicationscope", List.of(applicationScope(2, true)), "exceptionscope", List.of(exceptionScope(3, false)));
        long underRoot = template("applicationscope", List.of(applicationScope(1, true)), "exceptionscope", List.of(exceptionScope(3, true)));
        // Its issetscope "0" keeps it out of every result below, even for org 2, which it names.
        template("issetscope", "0", "applicationscope", List.of(applicationScope(2, false)));
        PositionTplApplicationScopeServiceImpl service = new PositionTplApplicationScopeServiceImpl();
        // Org 2 is in underA's own scope and below underRoot's R. Results come in creation order.
        assertEquals(List.of(underA, underRoot), service.queryApplicationScope(2, "R!A"));
        // B is excepted by both templates: exactly by underA, and with its subordinates by
        // underRoot.
        assertEquals(List.of(), service.queryApplicationScope(3, "R!A!B"));
        // Org 5 is passed only as a long number, below B. underA excepts B alone, so A's subtree
        // still covers it. underRoot excepts B's subtree, which includes it.
        assertEquals(List.of(underA), service.queryApplicationScope(5, "R!A!B!C"));
        // "R!AB" begins with the text "R!A" but is not under segment A, so only underRoot covers
        // org 4.
        assertEquals(List.of(underRoot), service.queryApplicationScope(4, "R!AB"));
    }

    /** A pending version opens read-only with the tips, modify unlocks a pending position, save carries attachments and refreshes. */
    @Test
    void futureEdit() {
        position(50, "P", "datastatus", "0");
        // The version lies wholly in the future, and both it and its position carry datastatus
        // "0".
        version("hbpm_positionhr", 51, 50, "2999-01-01", "2999-12-31", "datastatus", "0");
        // The view is loaded with version 51, not business object 50.
        FormView view = view("hbpm_position_future", MemoryStore.load("hbpm_position_future", 51L), "isfuturetips", "1");
        PositionFutureEdit plugin = bind(new PositionFutureEdit(), view);
        plugin.afterBindData(event());
        // It opens read-only: modify is shown and save is hidden. With no tips record for the
        // user, the tips form opens as a modal.
        assertEquals(true, view.getVisible("future_modify"));
        assertEquals(false, view.getVisible("future_save"));
        assertEquals("hbpm_futuretipsshow", view.getShownForms().get(0).getFormId());
        assertEquals(ShowType.Modal, view.getShownForms().get(0).getOpenStyle().getShowType());
        // After a successful modify of a position whose datastatus is "0", save is shown, the role
        // panel appears, and adminorg and establishmentdate become editable.
        plugin.afterDoOperation(after("future_modify", true));
        assertEquals(false, view.getVisible("future_modify"));
        assertEquals(true, view.getVisible("future_save"));
        assertEquals(true, view.getVisible("roleflexpanelap"));
        assertEquals(true, view.getEnable("adminorg"));
        assertEquals(true, view.getEnable("establishmentdate"));
        ((AttachmentPanel) view.getControl("attachmentpanelap")).bindData(List.of(Map.of("uid", "u1")));
        FormOperate save = new FormOperate("future_save");
        // Before saving, the panel content is written into the option variable attachmentpanel, so
        // its JSON contains the bound uid.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(save));
        assertTrue(save.getOption().getVariableValue("attachmentpanel").contains("u1"));
        // A successful save of this future version refreshes the form and keeps it open.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(save, new OperationResult(true, List.of(51L))));
        assertEquals(List.of("refresh"), view.getInvokedOperations());
        assertFalse(view.isClosed());
    }

    /** A tips record, a failed modify, an effective position, a copied version and a save effective today. */
    @Test
    void futureEditRules() {
        position(60, "P");
        // Unlike futureEdit, the position has no datastatus given, and the version starts today
        // and carries a sourcevid.
        version("hbpm_positionhr", 61, 60, HRDateTimeUtils.format(new Date()), "2999-12-31", "datastatus", "0", "sourcevid", 7L);
        // A tips record for the current user suppresses the tips form on binding.
        add("hbpm_futuretips_record", "sysuser", USER);
        FormView view = view("hbpm_position_future", MemoryStore.load("hbpm_position_future", 61L), "isfuturetips", "1");
        PositionFutureEdit plugin = bind(new PositionFutureEdit(), view);
        plugin.afterBindData(event());
        assertTrue(view.getShownForms().isEmpty());
        // A failed modify changes nothing, so save stays hidden.
        plugin.afterDoOperation(after("future_modify", false));
        assertEquals(false, view.getVisible("future_save"));
        plugin.afterDoOperation(after("future_modify", true));
        // For this position the role panel stays hidden and adminorg's enablement is never set,
        // hence null rather than false.
        assertEquals(false, view.getVisible("roleflexpanelap"));
        assertNull(view.getEnable("adminorg"));
        view.getModel().setValue("name", "Q");
        plugin.afterDoOperation(after("future_save", true));
        // The save opens business object 60, not version 61, for viewing, with source naming the
        // future form. The dirty flag is cleared, the form closes, and no refresh runs.
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("hbpm_positionhr", shown.getFormId());
        assertEquals(60L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals("hbpm_position_future", shown.getCustomParam("source"));
        assertFalse(view.getModel().getDataChanged());
        assertTrue(view.isClosed());
        assertTrue(view.getInvokedOperations().isEmpty());
    }

    /** Closing the tips with the box untouched records nothing; with it ticked, the user is recorded; both close. */
    @Test
    void futureTips() {
        FormView view = view("hbpm_futuretipsshow", null);
        bind(new PositionFutureTipsPlugin(), view).registerListener(event());
        // click returns true when the control was handled. Closing with the box unticked records
        // nothing.
        assertTrue(view.click("closeback"));
        assertTrue(view.isClosed());
        assertTrue(MemoryStore.select("hbpm_futuretips_record", null, null).isEmpty());
        view.getModel().setValue("isshowtips", true);
        // The click on the already closed view still runs, and the ticked box writes exactly one
        // record for the user.
        view.click("closeback");
        assertEquals(1, MemoryStore.select("hbpm_futuretips_record", new QFilter("sysuser", "=", USER).toArray(), null).size());
    }

    /** The sortfield control opens the attribute picker; its returned field fills sortfield and sortfieldkey, no data or another action leaves them. */
    @Test
    void sortFieldChoice() {
        FormView view = view("hbpm_positionsortconfig", null);
        PositionSortConfigEditPlugin plugin = bind(new PositionSortConfigEditPlugin(), view);
        // This plug-in is driven through initialize, not through open.
        plugin.initialize();
        assertTrue(view.click("sortfield"));
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("bos_coderule_attr", shown.getFormId());
        assertEquals("hbpm_positionhr", shown.getCustomParam("dynamicObjectType"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        // The action id is the key closedCallBack checks; only "sortfield" results are applied.
        assertEquals("sortfield", shown.getCloseCallBack().getActionId());
        // Of the three callbacks, only this one writes anything. valueatributeshow fills
        // sortfield, and valueatribute fills sortfieldkey.
        plugin.closedCallBack(new ClosedCallBackEvent("sortfield", Map.of("valueatributeshow", "Number", "valueatribute", "number")));
        plugin.closedCallBack(new ClosedCallBackEvent("sortfield", null));
        plugin.closedCallBack(new ClosedCallBackEvent("other", Map.of("valueatribute", "x")));
        assertEquals("Number", view.getModel().getValue("sortfield"));
        assertEquals("number", view.getModel().getValue("sortfieldkey"));
    }

    static FormView ordering(Object orgIds) {
        // selectRowIds passes the orgs whose positions are listed.
        FormView view = view("hbpm_positionsort", null, "selectRowIds", orgIds);
        open(new PositionSortEditPlugin(), view);
        return view;
    }

    static List<Long> grid(FormView view) {
        return ids(view.getModel().getEntryEntity("entryentity"), "position.id");
    }

    /** The orgs' positions fill the grid by sort index without disabled ones; top/bottom move rows; the prompt fills htmlap; a saved order returns true. */
    @Test
    void positionOrdering() {
        add("hrcs_promptcontent", "form", "hbpm_positionsort", "panel", "flexpanelap5", "content", "<p>A</p><p>B</p>");
        org(10, "R", 0);
        // Positions: 1 (org 10, index 30), 2 (org 10, index 10), 3 (org 11, index 20, disabled),
        // and 4 (org 12, not selected).
        position(1, "P1", "adminorg", 10L, "index", 30);
        position(2, "P2", "adminorg", 10L, "index", 10);
        position(3, "P3", "adminorg", 11L, "index", 20, "enable", "0");
        position(4, "P4", "adminorg", 12L, "index", 5);
        FormView view = ordering(List.of(10L, 11L));
        PositionSortEditPlugin plugin = (PositionSortEditPlugin) view.getPlugins().get(0);
        assertEquals("<p>A", ((Html) view.getControl("htmlap")).getConent());
        // Org 10's positions in index order, 10 then 30. Position 3 is disabled and position 4
        // belongs to an unselected org.
        assertEquals(List.of(2L, 1L), grid(view));
        assertEquals(10L, view.getModel().getEntryEntity("entryentity").get(0).getLong("adminorg.id"));
        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Moves the selected row, position 1, to the top.
        view.itemClick("advcontoolbarap", "btnsettop");
        assertEquals(List.of(1L, 2L), grid(view));
        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // The button key is matched exactly, including its case, which differs from the top
        // button's key.
        view.itemClick("advcontoolbarap", "btnSetBottom");
        assertEquals(List.of(2L, 1L), grid(view));
        view.getModel().setValue("isshowdisabled", true);
        plugin.propertyChanged(changed("hbpm_positionsort", "isshowdisabled"));
        // Showing disabled positions rebuilds the grid from the stored indexes 10, 20 and 30, so
        // the unsaved moves are lost.
        assertEquals(List.of(2L, 3L, 1L), grid(view));
        plugin.afterDoOperation(after("saveindex", false));
        assertTrue(view.getReturnedData().isEmpty());
        // Only a successful saveindex returns data, the single value true.
        plugin.afterDoOperation(after("saveindex", true));
        assertEquals(List.of(true), view.getReturnedData());
    }

    /** The configured sort field orders first; standard, deleted and old versions stay out; a rebind replaces rows; no prompt, no org rows. */
    @Test
    void positionOrderingRules() {
        // The sort rule becomes "number asc,index asc".
        add("hbpm_positionsortconfig", "sortfieldkey", "number");
        position(1, "B", "adminorg", 10L, "index", 1);
        position(2, "A", "adminorg", 10L, "index", 2);
        position(3, "C", "adminorg", 10L, "isstandardpos", "1");
        position(4, "D", "adminorg", 10L, "isdeleted", "1");
        version("hbpm_positionhr", 5, 1, "2000-01-01", "2000-12-31", "adminorg", 10L);
        FormView view = ordering(List.of(10L));
        // Position 2 precedes position 1 despite its higher index, so the configured field decides
        // first. Standard, deleted and past-version rows are left out.
        assertEquals(List.of(2L, 1L), grid(view));
        ((PositionSortEditPlugin) view.getPlugins().get(0)).afterBindData(event());
        // A second binding replaces the rows instead of appending them.
        assertEquals(List.of(2L, 1L), grid(view));
        // With no prompt content stored for the form, htmlap stays empty.
        assertNull(((Html) view.getControl("htmlap")).getConent());
        FormView otherView = ordering(List.of(99L));
        assertTrue(grid(otherView).isEmpty());
        // An org without positions still refreshes the entry grid, now empty.
        assertTrue(otherView.getUpdatedViews().contains("entryentity"));
    }

    static FormView scope(long... templateIds) {
        // Template ids are passed as a JSON array under positiontplId.
        JSONArray ids = new JSONArray();
        Arrays.stream(templateIds).forEach(ids::add);
        FormView view = view("hbpm_applicationscope", null, "positiontplId", ids);
        open(new PositionTplApplicationscopeEdit(), view);
        return view;
    }

    static void row(FormView view, String entry, String key, Long org) {
        // Creates the row first and sets key on that row's index.
        view.getModel().setValue(key, org, view.getModel().createNewEntryRow(entry));
    }

    static List<Long> stored(long templateId, String entry, String key) {
        // Reloads the template from the store, so only saved scopes are seen.
        return ids(MemoryStore.load("hbpm_positiontpl", templateId).getDynamicObjectCollection(entry), key);
    }

    /**
     * R(1) over A(2) over B(3); Q(4) is a separate root.
     */
    static void tree() {
        org(1, "R", 0);
        org(2, "A", 1);
        org(3, "B", 2);
        org(4, "Q", 0);
    }

    /** One template preloads its scopes; pickers exclude chosen orgs and keep exceptions in scope and permission; btnok saves and closes. */
    @Test
    void templateScope() {
        tree();
        grant("homs", "hbpm_positiontpl", add("perm_permitem", "number", "QXX0002").getString("id"));
        // Scope permission covers orgs 2, 3 and 4 only, not org 1.
        grant("homs", "hbpm_applicationscope", "3R3JCAUEPPO9", 2, 3, 4);
        long templateId = template("issetscope", "0", "applicationscope", List.of(applicationScope(1, true)), "exceptionscope", List.of(exceptionScope(3, false)));
        FormView view = scope(templateId);
        // With one template, the mode panel flexpanelap is hidden. The exception add button is
        // hidden while the first tab is active.
        assertEquals(true, view.getVisible("flexpanelap1"));
        assertEquals(false, view.getVisible("flexpanelap"));
        assertEquals(false, view.getVisible("exadd"));
        ((Tab) view.getControl("tabap")).select("tabpageap1");
        assertEquals(true, view.getVisible("exadd"));
        assertEquals(false, view.getVisible("add"));
        // Org 4 is the only permitted org outside org 1's subtree, which is already chosen with
        // subordinates.
        assertEquals(List.of(4L), pickerIds(view, "adminorg"));
        // In org 1's scope and permitted are orgs 2 and 3; org 3 is already an exception, which
        // leaves org 2.
        assertEquals(List.of(2L), pickerIds(view, "exceptionadminorg"));
        row(view, "applicationscope", "adminorg", 4L);
        assertTrue(view.click("btnok"));
        // The saved scope keeps org 1 and adds org 4, the exception is kept, and issetscope flips
        // to "1".
        assertEquals(List.of(1L, 4L), stored(templateId, "applicationscope", "adminorg.id"));
        assertEquals(List.of(3L), stored(templateId, "exceptionscope", "exceptionadminorg.id"));
        assertEquals("1", MemoryStore.load("hbpm_positiontpl", templateId).getString("issetscope"));
        assertEquals(List.of(2), view.getReturnedData());
        assertTrue(parent(view).getNotifications().get(0).startsWith("success: "));
        assertEquals(List.of(parent(view)), view.getFormActions());
        assertTrue(view.isClosed());
        // A successful save writes no operation log.
        assertTrue(logs().isEmpty());
    }

    /** The btnok button refuses no add permission, an exception outside the scope, a row without org, no row, and several templates without a mode. */
    @Test
    void templateScopeValidation() {
        tree();
        String item = add("perm_permitem", "number", "QXX0002").getString("id");
        // Org 1 is chosen without subordinates, so org 2 falls outside the scope.
        long templateId = template("issetscope", "0", "applicationscope", List.of(applicationScope(1, false)));
        long otherTemplateId = template();
        FormView view = scope(templateId);
        // The add permission item exists but is not granted yet, so the save is refused with an
        // error and no log is written.
        assertFalse(view.click("btnok"));
        assertTrue(last(view.getNotifications()).startsWith("error: "));
        assertTrue(logs().isEmpty());
        grant("homs", "hbpm_positiontpl", item);
        row(view, "exceptionscope", "exceptionadminorg", 2L);
        // Exception org 2 lies outside the scope of org 1 alone.
        assertFalse(view.click("btnok"));
        view.getModel().setValue("exceptionadminorg", 1L, 0);
        // Setting the exception to org 1 puts it inside the scope; the refusal now comes from the
        // new row without an org.
        row(view, "applicationscope", "adminorg", null);
        assertFalse(view.click("btnok"));
        view.getModel().getEntryEntity("applicationscope").clear();
        view.getModel().getEntryEntity("exceptionscope").clear();
        // With both entries cleared, there is no row at all, which is also refused.
        assertFalse(view.click("btnok"));
        FormView severalView = scope(templateId, otherTemplateId);
        assertEquals(true, severalView.getVisible("flexpanelap"));
        BeforeDoOperationEventArgs add = new BeforeDoOperationEventArgs(new NewEntry("newentry"));
        ((PositionTplApplicationscopeEdit) severalView.getPlugins().get(0)).beforeDoOperation(add);
        // With several templates and no mode chosen, adding an entry is cancelled.
        assertTrue(add.isCancel());
        row(severalView, "applicationscope", "adminorg", 1L);
        assertFalse(severalView.click("btnok"));
        // Four logs: the three refusals after the grant on the first view and the one on
        // severalView. The permission refusal wrote none.
        assertEquals(4, logs().size());
        assertTrue(logs().stream().allMatch(l -> "hbpm_applicationscope".equals(l.getBizObjID())));
        // The permission error is the first notification; each of the next three is a tip.
        assertTrue(view.getNotifications().subList(1, 4).stream().allMatch(n -> n.startsWith("tip: ")));
        assertEquals(2, severalView.getNotifications().size());
        assertFalse(view.isClosed() || severalView.isClosed());
        // No attempt saved anything, so the template keeps issetscope "0".
        assertEquals("0", MemoryStore.load("hbpm_positiontpl", templateId).getString("issetscope"));
    }

    /** With several templates, mode 1 appends and its exception picker reaches their stored scopes; mode 2 replaces. */
    @Test
    void templateScopeModes() {
        tree();
        // The scope permission is granted without listing orgs.
        grant("homs", "hbpm_applicationscope", "3R3JCAUEPPO9");
        long templateId = template("applicationscope", List.of(applicationScope(1, true)));
        long otherTemplateId = template("applicationscope", List.of(applicationScope(4, false)));
        FormView appendView = scope(templateId, otherTemplateId);
        appendView.getModel().setValue("radiogroupfield", "1");
        // In append mode, the exception picker spans both templates' stored scopes: org 1 with
        // subordinates gives 1, 2 and 3, and the other template adds 4.
        assertEquals(List.of(1L, 2L, 3L, 4L), pickerIds(appendView, "exceptionadminorg"));
        row(appendView, "exceptionscope", "exceptionadminorg", 3L);
        assertTrue(appendView.click("btnok"));
        // Appending leaves the other template's stored scope of org 4 in place and adds exception
        // 3 to it.
        assertEquals(List.of(4L), stored(otherTemplateId, "applicationscope", "adminorg.id"));
        assertEquals(List.of(3L), stored(otherTemplateId, "exceptionscope", "exceptionadminorg.id"));
        FormView replaceView = scope(templateId, otherTemplateId);
        replaceView.getModel().setValue("radiogroupfield", "2");
        row(replaceView, "applicationscope", "adminorg", 2L);
        // Replace mode overwrites both templates with the new scope of org 2 and drops every
        // stored exception, including the ones just appended.
        assertTrue(replaceView.click("btnok"));
        for (long id : new long[]{templateId, otherTemplateId}) {
            assertEquals(List.of(2L), stored(id, "applicationscope", "adminorg.id"));
            assertTrue(stored(id, "exceptionscope", "exceptionadminorg.id").isEmpty());
        }
    }
}
