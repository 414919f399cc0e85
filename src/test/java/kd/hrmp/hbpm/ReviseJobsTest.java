package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.*;
import kd.bos.form.control.*;
import kd.bos.form.events.*;
import kd.bos.form.operate.*;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.formplugin.web.position.*;

@SuppressWarnings({"unchecked", "rawtypes"})
class ReviseJobsTest extends HostTestBase {

    static final String P = "hbpm_positionhr";

    @BeforeEach
    void seed() {
        org(500, "OA", 0);
        org(501, "OB", 0);
        position(1, "P1", "firstbsed", "2020-01-01");
        version(P, 11, 1, "2020-01-01", "2021-12-31", "datastatus", "2", "name", "Old", "adminorg", 500L);
        version(P, 12, 1, "2022-01-01", "9999-12-31", "name", "New", "adminorg", 501L);
        version(P, 13, 1, "2021-06-01", "2021-12-31", "datastatus", "-1");
        version(P, 14, 1, "2019-06-01", "2019-12-31", "isdeleted", "1");
        version(P, 21, 2, "2023-01-01", "9999-12-31");
    }

    static FormView panel() {
        FormView v = new FormView("hbpm_positionrevise");
        v.getFormShowParameter().setCustomParam("position", 1L);
        PositionRevisePlugin p = bind(new PositionRevisePlugin(), v);
        EventObject e = new EventObject(v);
        p.registerListener(e);
        p.afterBindData(e);
        return v;
    }

    static PositionRevisePlugin pl(FormView v) {
        return (PositionRevisePlugin) v.getPlugins().get(0);
    }

    static Map<String, Object> ctl(FormView v) {
        return (Map) ((CustomControl) v.getControl("customcontrolap")).getData();
    }

    static FormShowParameter last(FormView v) {
        List<FormShowParameter> l = v.getShownForms();
        return l.get(l.size() - 1);
    }

    static Object pk(FormView v) {
        return ((BillShowParameter) last(v)).getPkId();
    }

    static void select(FormView v, String id) {
        pl(v).customEvent(new CustomEventArgs("customcontrolap", "changeselect", "{\"id\":\"" + id + "\"}"));
    }

    static FormView detail(FormView panel, Object pk) {
        FormView d = new FormView("hbpm_positiondetailrevise", MemoryStore.load("hbpm_positiondetailrevise", pk));
        d.setParentView(panel);
        PositionReviseInfoPlugin p = bind(new PositionReviseInfoPlugin(), d);
        EventObject e = new EventObject(d);
        p.afterLoadData(e);
        p.beforeBindData(e);
        p.afterBindData(e);
        return d;
    }

    static PositionReviseInfoPlugin info(FormView d) {
        return (PositionReviseInfoPlugin) d.getPlugins().get(0);
    }

    static boolean before(FormView d, FormOperate op) {
        BeforeDoOperationEventArgs a = new BeforeDoOperationEventArgs(op);
        info(d).beforeDoOperation(a);
        return a.isCancel();
    }

    static void after(FormView d, String op, Boolean ok) {
        info(d).afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(op), ok == null ? null : new OperationResult(ok, List.of())));
    }

    static DynamicObjectCollection logDetail(Object logId) {
        FormView v = new FormView("hbpm_reviselogdetail");
        v.getFormShowParameter().setCustomParam("reviseLogId", logId);
        BizDataEventArgs e = new BizDataEventArgs();
        bind(new ReviseLogDetailPlugin(), v).createNewData(e);
        return e.getDataEntity() == null ? null : ((DynamicObject) e.getDataEntity()).getDynamicObjectCollection("reviselogdetail");
    }

    static Object log(Object... entries) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < entries.length; i += 3) {
            rows.add(Map.of("revisefieldname", entries[i], "revisebefore", entries[i + 1], "reviseafter", entries[i + 2]));
        }
        return add("hbpm_reviselog", "positionbo", 1L, "creator", 7L, "createtime", "2024-03-05 10:20:30", "entryentity", rows).getLong("id");
    }

    /** J26: lists live versions newest first, opens the first, switches, releases the lock, refreshes the opener. */
    @Test
    void revisePanel() {
        MutexHelper.require(P, "modify", "1");
        FormView v = panel();
        List<Map<String, Object>> vs = (List) ctl(v).get("versions");
        assertEquals(List.of("12", "11"), vs.stream().map(m -> m.get("id")).toList());
        assertEquals("2022-01-01", vs.get(0).get("bsed"));
        assertEquals("12", ctl(v).get("selected"));
        BillShowParameter bp = (BillShowParameter) last(v);
        assertEquals("hbpm_positiondetailrevise", bp.getFormId());
        assertEquals(12L, bp.getPkId());
        assertEquals(OperationStatus.VIEW, bp.getStatus());
        assertEquals(ShowType.InContainer, bp.getOpenStyle().getShowType());
        select(v, "11");
        assertEquals("11", ctl(v).get("selected"));
        assertEquals(11L, pk(v));
        assertTrue(v.getConfirms().isEmpty());
        pl(v).pageRelease(new EventObject(v));
        assertFalse(MutexHelper.isLocked(P, "modify", "1"));
        FormView opener = new FormView("bos_list");
        v.setParentView(opener);
        pl(v).beforeClosed(new BeforeClosedEvent(v));
        assertTrue(opener.getInvokedOperations().isEmpty());
        v.getFormShowParameter().setCustomParam("operation", "refresh");
        pl(v).beforeClosed(new BeforeClosedEvent(v));
        assertEquals(List.of("refresh"), opener.getInvokedOperations());
        assertEquals(List.of(opener), v.getFormActions());
    }

    /** J26/J27: switching while the detail edits asks; No keeps the version, Yes switches. */
    @Test
    void switchWhileEditing() {
        FormView v = panel();
        FormView d = detail(v, pk(v));
        after(d, "reviseedit", null);
        assertEquals("1", v.getPageCache().get("isediting"));
        select(v, "11");
        assertEquals(1, v.getConfirms().size());
        assertEquals(1, v.getShownForms().size());
        pl(v).confirmCallBack(new MessageBoxClosedEvent("continue_change", MessageBoxResult.No));
        assertEquals("12", ctl(v).get("selected"));
        assertEquals(1, v.getShownForms().size());
        select(v, "11");
        pl(v).confirmCallBack(new MessageBoxClosedEvent("continue_change", MessageBoxResult.Yes));
        assertEquals("11", ctl(v).get("selected"));
        assertEquals(11L, pk(v));
        assertNull(v.getPageCache().get("isediting"));
    }

    /** J27: shows firstbsed, edits, saves with attachments, pushes the saved version to the panel. */
    @Test
    void reviseDetail() {
        FormView v = panel();
        FormView d = detail(v, pk(v));
        assertEquals(date("2020-01-01"), d.getModel().getValue("firstbsed"));
        assertFalse(d.getModel().getDataChanged());
        assertNull(d.getVisible("reviseedit"));
        assertFalse(d.getVisible("revisesave"));
        after(d, "reviseedit", null);
        assertEquals(OperationStatus.EDIT, d.getStatus());
        assertTrue(d.getVisible("revisesave"));
        assertFalse(d.getEnable("firstbsed"));
        ((AttachmentPanel) d.getControl("attachmentpanelap")).bindData(List.of(Map.of("uid", "a")));
        FormOperate save = new FormOperate("revisesave");
        assertFalse(before(d, save));
        assertTrue(save.getOption().getVariableValue("attachmentpanel").contains("\"uid\":\"a\""));
        version(P, 15, 1, "2024-01-01", "9999-12-31");
        d.getModel().getDataEntity().set("id", 15L);
        d.getModel().getDataEntity().set("isadd", true);
        info(d).afterDoOperation(new AfterDoOperationEventArgs(save, new OperationResult(true, List.of(15L))));
        assertEquals("15", ctl(v).get("selected"));
        assertEquals("15", ((List<Map>) ctl(v).get("versions")).get(0).get("id"));
        assertEquals("0", v.getPageCache().get("isediting"));
        assertEquals(OperationStatus.VIEW, d.getStatus());
        assertEquals(List.of("refresh"), d.getInvokedOperations());
    }

    /** J27: revise only on enabled effective versions; firstbsed editable on the first version, copied to bsed. */
    @Test
    void detailRules() {
        version(P, 16, 1, "2018-01-01", "2018-12-31", "enable", "0");
        FormView v = panel();
        assertFalse(detail(v, 11L).getVisible("reviseedit"));
        assertFalse(detail(v, 16L).getVisible("reviseedit"));
        position(1, "P1", "firstbsed", "2022-01-01");
        FormView d = detail(v, 12L);
        after(d, "reviseedit", null);
        assertTrue(d.getEnable("firstbsed"));
        d.getModel().setValue("firstbsed", date("2021-05-01"));
        info(d).propertyChanged(new PropertyChangedArgs(MetadataServiceHelper.getDataEntityType(P).getProperty("firstbsed")));
        assertEquals(date("2021-05-01"), d.getModel().getValue("bsed"));
    }

    /** J27: cancel asks only with changes; failed save stays in edit; reviselog opens the list; refresh dedups attachments. */
    @Test
    void detailOperations() {
        FormView v = panel();
        FormView d = detail(v, 12L);
        after(d, "reviseedit", null);
        assertFalse(before(d, new FormOperate("revisecancel")));
        after(d, "revisesave", false);
        assertEquals(OperationStatus.EDIT, d.getStatus());
        assertTrue(d.getInvokedOperations().isEmpty());
        d.getModel().setValue("name", "X");
        assertTrue(before(d, new FormOperate("revisecancel")));
        assertEquals(1, d.getConfirms().size());
        info(d).confirmCallBack(new MessageBoxClosedEvent("continue_cancel", MessageBoxResult.No));
        assertEquals(OperationStatus.EDIT, d.getStatus());
        info(d).confirmCallBack(new MessageBoxClosedEvent("continue_cancel", MessageBoxResult.Yes));
        assertEquals(OperationStatus.VIEW, d.getStatus());
        assertEquals("0", v.getPageCache().get("isediting"));
        assertEquals(List.of("refresh"), d.getInvokedOperations());
        before(d, new FormOperate("reviselog"));
        ListShowParameter lp = (ListShowParameter) last(d);
        assertEquals("hbpm_reviselog", lp.getBillFormId());
        assertEquals(List.of(1L), lp.getCustomParam("position"));
        assertEquals("hbpm_reviselog_" + d.getPageId(), lp.getPageId());
        assertEquals(ShowType.MainNewTabPage, lp.getOpenStyle().getShowType());
        AttachmentPanel ap = d.getControl("attachmentpanelap");
        ap.bindData(List.of(Map.of("uid", "a"), Map.of("uid", "a"), Map.of("uid", "b")));
        after(d, "refresh", null);
        assertEquals(2, ap.getAttachmentData().size());
        assertTrue(d.getUpdatedViews().contains("attachmentpanelap"));
    }

    /** J28: log entries become rows: field name, before/after values, position, person, time, validity. */
    @Test
    void reviseLogDetail() {
        add("bos_user", "id", 7L, "name", "Ann");
        DynamicObjectCollection rows = logDetail(log("name", 11L, 12L, "adminorg", 11L, 12L));
        assertEquals(2, rows.size());
        DynamicObject r = rows.get(0);
        assertEquals("Name", r.getString("revisefieldname"));
        assertEquals("Old", r.getString("revisebefore"));
        assertEquals("New", r.getString("reviseafter"));
        assertEquals("P1", r.getString("positionnumber"));
        assertEquals("P1", r.getString("positionname"));
        assertEquals("Ann", r.getString("revisepersonname"));
        assertEquals("2024-03-05 10:20:30", r.getString("revisetime"));
        assertEquals("2022-01-01 ~ 9999-12-31", r.getString("bsed"));
        assertEquals("Admin organization", rows.get(1).getString("revisefieldname"));
        assertEquals("OA", rows.get(1).getString("revisebefore"));
        assertEquals("OB", rows.get(1).getString("reviseafter"));
    }

    /** J28: no entries, no data; an unknown field gets no name. */
    @Test
    void reviseLogDetailEdges() {
        assertNull(logDetail(log()));
        assertNull(logDetail(log("nosuch", 11L, 12L)).get(0).getString("revisefieldname"));
    }
}
