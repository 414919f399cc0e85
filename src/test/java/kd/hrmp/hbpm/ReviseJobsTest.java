/*
 * The revise jobs, played as the host plays the revise forms: the panel lists a
 * position's versions in its custom control and opens the chosen one's detail in a container, the
 * detail form edits and saves that version, and the log detail builds its rows on creation. Each
 * test seeds one position with versions of several states, calls the plug-ins' hooks and reads the
 * custom control, the shown forms, the page cache and the view state.
 */
package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.formplugin.web.position.PositionReviseInfoPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionRevisePlugin;
import kd.hrmp.hbpm.formplugin.web.position.ReviseLogDetailPlugin;

/**
 * The raw casts are needed because the custom control's data is read as untyped maps and lists.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class ReviseJobsTest extends HostTestBase {

    static final String POSITION = "hbpm_positionhr";

    // Position 1 has version 11 (Old, org 500, datastatus 2), version 12 (New, org 501,
    // open-ended), version 13 (datastatus -1) and version 14 (deleted). Version 21 belongs to
    // position 2.
    @BeforeEach
    void seed() {
        org(500, "OA", 0);
        org(501, "OB", 0);
        position(1, "P1", "firstbsed", "2020-01-01");
        version(POSITION, 11, 1, "2020-01-01", "2021-12-31", "datastatus", "2", "name", "Old", "adminorg", 500L);
        version(POSITION, 12, 1, "2022-01-01", "9999-12-31", "name", "New", "adminorg", 501L);
        version(POSITION, 13, 1, "2021-06-01", "2021-12-31", "datastatus", "-1");
        version(POSITION, 14, 1, "2019-06-01", "2019-12-31", "isdeleted", "1");
        version(POSITION, 21, 2, "2023-01-01", "9999-12-31");
    }

    // Hooks are called in host order: registerListener first, then afterBindData. The tests expect
    // the latter to fill the custom control and open the newest version's detail.
    static FormView panel() {
        FormView view = new FormView("hbpm_positionrevise");
        view.getFormShowParameter().setCustomParam("position", 1L);
        PositionRevisePlugin plugin = bind(new PositionRevisePlugin(), view);
        EventObject event = new EventObject(view);
        plugin.registerListener(event);
        plugin.afterBindData(event);
        return view;
    }

    static PositionRevisePlugin panelPlugin(FormView panel) {
        return (PositionRevisePlugin) panel.getPlugins().get(0);
    }

    // The map carries the version list under "versions" and the chosen id under "selected", both
    // as strings.
    static Map<String, Object> controlData(FormView panel) {
        return (Map) ((CustomControl) panel.getControl("customcontrolap")).getData();
    }

    static FormShowParameter last(FormView view) {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    static Object shownPkId(FormView view) {
        return ((BillShowParameter) last(view)).getPkId();
    }

    static void select(FormView panel, String id) {
        // The id is spliced into the JSON unescaped, so callers pass plain digits.
        panelPlugin(panel).customEvent(new CustomEventArgs("customcontrolap", "changeselect", "{\"id\":\"" + id + "\"}"));
    }

    // The detail form's data is loaded from the store by pkId. The panel is set as the parent
    // before any hook runs, because the detail writes the editing flag and the saved version back
    // to the panel.
    static FormView detail(FormView panel, Object pkId) {
        FormView view = new FormView("hbpm_positiondetailrevise", MemoryStore.load("hbpm_positiondetailrevise", pkId));
        view.setParentView(panel);
        PositionReviseInfoPlugin plugin = bind(new PositionReviseInfoPlugin(), view);
        EventObject event = new EventObject(view);
        plugin.afterLoadData(event);
        plugin.beforeBindData(event);
        plugin.afterBindData(event);
        return view;
    }

    static PositionReviseInfoPlugin detailPlugin(FormView detail) {
        return (PositionReviseInfoPlugin) detail.getPlugins().get(0);
    }

    // Returns whether the plug-in cancelled the operation, as it does when it asks for
    // confirmation.
    static boolean before(FormView detail, FormOperate operation) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operation);
        detailPlugin(detail).beforeDoOperation(args);
        return args.isCancel();
    }

    static void after(FormView detail, String operation, Boolean success) {
        // A null success leaves the event with no OperationResult, as for reviseedit and refresh.
        detailPlugin(detail).afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(operation), success == null ? null : new OperationResult(success, List.of())));
    }

    static DynamicObjectCollection logDetail(Object logId) {
        FormView view = new FormView("hbpm_reviselogdetail");
        view.getFormShowParameter().setCustomParam("reviseLogId", logId);
        BizDataEventArgs args = new BizDataEventArgs();
        bind(new ReviseLogDetailPlugin(), view).createNewData(args);
        // Returns null when the plug-in set no data entity, as for a log with no entries.
        return args.getDataEntity() == null ? null : ((DynamicObject) args.getDataEntity()).getDynamicObjectCollection("reviselogdetail");
    }

    static Object log(Object... entries) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Entries are read in triples of field key, before-version id and after-version id, so the
        // count must be a multiple of three.
        for (int i = 0; i < entries.length; i += 3) {
            rows.add(Map.of("revisefieldname", entries[i], "revisebefore", entries[i + 1], "reviseafter", entries[i + 2]));
        }
        return add("hbpm_reviselog", "positionbo", 1L, "creator", 7L, "createtime", "2024-03-05 10:20:30", "entryentity", rows).getLong("id");
    }

    /** Lists live versions newest first, opens the first, switches, releases the lock, refreshes the opener. */
    @Test
    void revisePanel() {
        // The position is locked for modify before the panel opens, so pageRelease can be shown to
        // release that lock.
        MutexHelper.require(POSITION, "modify", "1");
        FormView panel = panel();
        List<Map<String, Object>> versions = (List) controlData(panel).get("versions");
        // Versions 13 (datastatus -1), 14 (deleted) and 21 (another position) are left out, and
        // the newest bsed comes first.
        assertEquals(List.of("12", "11"), versions.stream().map(m -> m.get("id")).collect(Collectors.toList()));
        assertEquals("2022-01-01", versions.get(0).get("bsed"));
        assertEquals("12", controlData(panel).get("selected"));
        BillShowParameter shown = (BillShowParameter) last(panel);
        assertEquals("hbpm_positiondetailrevise", shown.getFormId());
        assertEquals(12L, shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        select(panel, "11");
        assertEquals("11", controlData(panel).get("selected"));
        assertEquals(11L, shownPkId(panel));
        // No confirmation is asked, because the detail is not in edit mode.
        assertTrue(panel.getConfirms().isEmpty());
        panelPlugin(panel).pageRelease(new EventObject(panel));
        assertFalse(MutexHelper.isLocked(POSITION, "modify", "1"));
        FormView opener = new FormView("bos_list");
        panel.setParentView(opener);
        panelPlugin(panel).beforeClosed(new BeforeClosedEvent(panel));
        // Without the operation param, closing leaves the opener alone.
        assertTrue(opener.getInvokedOperations().isEmpty());
        panel.getFormShowParameter().setCustomParam("operation", "refresh");
        panelPlugin(panel).beforeClosed(new BeforeClosedEvent(panel));
        assertEquals(List.of("refresh"), opener.getInvokedOperations());
        assertEquals(List.of(opener), panel.getFormActions());
    }

    /** Switching while the detail edits asks; No keeps the version, Yes switches. */
    @Test
    void switchWhileEditing() {
        FormView panel = panel();
        FormView detail = detail(panel, shownPkId(panel));
        after(detail, "reviseedit", null);
        // Entering edit in the detail sets the panel's isediting flag to "1".
        assertEquals("1", panel.getPageCache().get("isediting"));
        select(panel, "11");
        assertEquals(1, panel.getConfirms().size());
        // The switch waits for the answer, so no new detail is opened yet.
        assertEquals(1, panel.getShownForms().size());
        panelPlugin(panel).confirmCallBack(new MessageBoxClosedEvent("continue_change", MessageBoxResult.No));
        assertEquals("12", controlData(panel).get("selected"));
        assertEquals(1, panel.getShownForms().size());
        select(panel, "11");
        panelPlugin(panel).confirmCallBack(new MessageBoxClosedEvent("continue_change", MessageBoxResult.Yes));
        assertEquals("11", controlData(panel).get("selected"));
        assertEquals(11L, shownPkId(panel));
        // Confirming the switch removes the flag entirely; a save or cancel resets it to "0"
        // instead.
        assertNull(panel.getPageCache().get("isediting"));
    }

    /** Shows firstbsed, edits, saves with attachments, pushes the saved version to the panel. */
    @Test
    void reviseDetail() {
        FormView panel = panel();
        FormView detail = detail(panel, shownPkId(panel));
        // firstbsed comes from the position row. Filling it must not mark the model as changed.
        assertEquals(date("2020-01-01"), detail.getModel().getValue("firstbsed"));
        assertFalse(detail.getModel().getDataChanged());
        // reviseedit is left untouched (null) on an editable version, while revisesave is hidden.
        assertNull(detail.getVisible("reviseedit"));
        assertFalse(detail.getVisible("revisesave"));
        after(detail, "reviseedit", null);
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        assertTrue(detail.getVisible("revisesave"));
        // Version 12 starts on 2022-01-01, after the position's firstbsed of 2020-01-01, so it is
        // not the first version and firstbsed stays locked.
        assertFalse(detail.getEnable("firstbsed"));
        ((AttachmentPanel) detail.getControl("attachmentpanelap")).bindData(List.of(Map.of("uid", "a")));
        FormOperate save = new FormOperate("revisesave");
        assertFalse(before(detail, save));
        // The attachment rows are passed to the save as JSON in the attachmentpanel option
        // variable.
        assertTrue(save.getOption().getVariableValue("attachmentpanel").contains("\"uid\":\"a\""));
        version(POSITION, 15, 1, "2024-01-01", "9999-12-31");
        // The model is made to look like a save that added version 15, so the panel has to insert
        // 15 at the top and select it.
        detail.getModel().getDataEntity().set("id", 15L);
        detail.getModel().getDataEntity().set("isadd", true);
        detailPlugin(detail).afterDoOperation(new AfterDoOperationEventArgs(save, new OperationResult(true, List.of(15L))));
        assertEquals("15", controlData(panel).get("selected"));
        assertEquals("15", ((List<Map>) controlData(panel).get("versions")).get(0).get("id"));
        assertEquals("0", panel.getPageCache().get("isediting"));
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals(List.of("refresh"), detail.getInvokedOperations());
    }

    /** Revise only on enabled effective versions; firstbsed editable on the first version, copied to bsed. */
    @Test
    void detailRules() {
        // Version 16 is disabled, so its detail must hide reviseedit just as version 11's does.
        version(POSITION, 16, 1, "2018-01-01", "2018-12-31", "enable", "0");
        FormView panel = panel();
        assertFalse(detail(panel, 11L).getVisible("reviseedit"));
        assertFalse(detail(panel, 16L).getVisible("reviseedit"));
        // Resetting firstbsed to version 12's bsed makes 12 the first version, so firstbsed
        // becomes editable.
        position(1, "P1", "firstbsed", "2022-01-01");
        FormView detail = detail(panel, 12L);
        after(detail, "reviseedit", null);
        assertTrue(detail.getEnable("firstbsed"));
        detail.getModel().setValue("firstbsed", date("2021-05-01"));
        // Changing firstbsed copies the same date into bsed.
        detailPlugin(detail).propertyChanged(new PropertyChangedArgs(MetadataServiceHelper.getDataEntityType(POSITION).getProperty("firstbsed")));
        assertEquals(date("2021-05-01"), detail.getModel().getValue("bsed"));
    }

    /** Cancel asks only with changes; failed save stays in edit; reviselog opens the list; refresh dedups attachments. */
    @Test
    void detailOperations() {
        FormView panel = panel();
        FormView detail = detail(panel, 12L);
        after(detail, "reviseedit", null);
        // Cancelling with no changes goes through without asking.
        assertFalse(before(detail, new FormOperate("revisecancel")));
        // A failed save keeps edit mode and does not refresh.
        after(detail, "revisesave", false);
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        assertTrue(detail.getInvokedOperations().isEmpty());
        detail.getModel().setValue("name", "X");
        // After a change, the cancel is held back and a confirmation is asked instead.
        assertTrue(before(detail, new FormOperate("revisecancel")));
        assertEquals(1, detail.getConfirms().size());
        detailPlugin(detail).confirmCallBack(new MessageBoxClosedEvent("continue_cancel", MessageBoxResult.No));
        assertEquals(OperationStatus.EDIT, detail.getStatus());
        detailPlugin(detail).confirmCallBack(new MessageBoxClosedEvent("continue_cancel", MessageBoxResult.Yes));
        // Only Yes leaves edit mode, resets the panel's flag to "0" and refreshes the detail.
        assertEquals(OperationStatus.VIEW, detail.getStatus());
        assertEquals("0", panel.getPageCache().get("isediting"));
        assertEquals(List.of("refresh"), detail.getInvokedOperations());
        before(detail, new FormOperate("reviselog"));
        ListShowParameter logList = (ListShowParameter) last(detail);
        assertEquals("hbpm_reviselog", logList.getBillFormId());
        assertEquals(List.of(1L), logList.getCustomParam("position"));
        // The page id is derived from the detail's page id, so reopening the log from the same
        // detail targets the same page.
        assertEquals("hbpm_reviselog_" + detail.getPageId(), logList.getPageId());
        assertEquals(ShowType.MainNewTabPage, logList.getOpenStyle().getShowType());
        AttachmentPanel attachments = detail.getControl("attachmentpanelap");
        attachments.bindData(List.of(Map.of("uid", "a"), Map.of("uid", "a"), Map.of("uid", "b")));
        after(detail, "refresh", null);
        // On refresh, attachments with the same uid are merged: three rows with uid a, a, b become
        // two, and the panel is marked as updated.
        assertEquals(2, attachments.getAttachmentData().size());
        assertTrue(detail.getUpdatedViews().contains("attachmentpanelap"));
    }

    /** Log entries become rows: field name, before/after values, position, person, time, validity. */
    @Test
    void reviseLogDetail() {
        add("bos_user", "id", 7L, "name", "Ann");
        // Both entries point before at version 11 and after at version 12. Their values are read
        // from those versions: Old/New for name and orgs 500/501 for adminorg.
        DynamicObjectCollection rows = logDetail(log("name", 11L, 12L, "adminorg", 11L, 12L));
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        assertEquals("Name", first.getString("revisefieldname"));
        assertEquals("Old", first.getString("revisebefore"));
        assertEquals("New", first.getString("reviseafter"));
        assertEquals("P1", first.getString("positionnumber"));
        assertEquals("P1", first.getString("positionname"));
        assertEquals("Ann", first.getString("revisepersonname"));
        assertEquals("2024-03-05 10:20:30", first.getString("revisetime"));
        // The validity shown is that of the after version, 12.
        assertEquals("2022-01-01 ~ 9999-12-31", first.getString("bsed"));
        assertEquals("Admin organization", rows.get(1).getString("revisefieldname"));
        assertEquals("OA", rows.get(1).getString("revisebefore"));
        assertEquals("OB", rows.get(1).getString("reviseafter"));
    }

    /** No entries, no data; an unknown field gets no name. */
    @Test
    void reviseLogDetailEdges() {
        assertNull(logDetail(log()));
        // An unknown field key gives a null field name here, while the change-detail list shows an
        // empty string.
        assertNull(logDetail(log("nosuch", 11L, 12L)).get(0).getString("revisefieldname"));
    }
}
