package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONArray;

import java.util.*;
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
import kd.bos.form.events.*;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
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
import kd.hrmp.hbpm.formplugin.web.position.*;

class FormJobsTest extends HostTestBase {

    static FormView view(String form, DynamicObject data, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(form);
        p.setAppId("homs");
        p.setCheckRightAppId("homs");
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView v = new FormView(p, data);
        v.setParentView(new FormView("hbpm_positionhr"));
        return v;
    }

    static EventObject ev() {
        return new EventObject("host");
    }

    static AfterDoOperationEventArgs after(String op, boolean ok) {
        return new AfterDoOperationEventArgs(new FormOperate(op), new OperationResult(ok, List.of()));
    }

    static PropertyChangedArgs changed(String form, String key) {
        return new PropertyChangedArgs(FormDataModel.findProperty(MetadataServiceHelper.getDataEntityType(form), key));
    }

    static FormView parent(FormView v) {
        return (FormView) v.getParentView();
    }

    static List<Long> ids(List<DynamicObject> rows, String key) {
        return rows.stream().map(r -> r.getLong(key)).collect(Collectors.toList());
    }

    static List<Long> f7(FormView v, String key) {
        return ids(((BasedataEdit) v.getControl(key)).selectF7(), "id");
    }

    static Map<String, Object> sc(long org, boolean sub) {
        return Map.of("adminorg", org, "containssubordinate", sub);
    }

    static Map<String, Object> ex(long org, boolean sub) {
        return Map.of("exceptionadminorg", org, "excontainssubordinate", sub);
    }

    static long tpl(Object... nv) {
        List<Object> all = new ArrayList<>(List.of("enable", "1", "issetscope", "1"));
        all.addAll(List.of(nv));
        return add("hbpm_positiontpl", all.toArray()).getLong("id");
    }

    static void param(long org, String mode) {
        add("bos_appparam", "app", "homs", "org", org, "data", "{\"openpositiontpl\":true,\"radiogroupfield\":\"" + mode + "\"}");
    }

    static List<OpLogAppInfo> logs() {
        return ServiceFactory.getService(ILogService.class).getLogs();
    }

    static String last(List<String> notes) {
        return notes.get(notes.size() - 1);
    }

    static PositionAddDiaLogEdit dialog(FormView v) {
        PositionAddDiaLogEdit p = bind(new PositionAddDiaLogEdit(), v);
        p.registerListener(ev());
        p.beforeBindData(ev());
        p.afterBindData(ev());
        return p;
    }

    static void assertTpl(FormView v, boolean enabled, boolean must) {
        assertEquals(enabled, v.getEnable("positiontpl"));
        assertEquals(must, ((BasedataEdit) v.getControl("positiontpl")).isMustInput());
    }

    /** J20: the dialog presets the org, offers permitted orgs and covering templates, and opens the new position bill in the parent. */
    @Test
    void addPositionDialog() {
        org(10, "R", 0, "org", 500L);
        org(11, "S", 0, "org", 500L);
        param(500, "2");
        long t1 = tpl("applicationscope", List.of(sc(10, false)));
        tpl("applicationscope", List.of(sc(11, false)));
        grant("homs", "hbpm_positionhr", "47150e89000000ac", 10);
        FormView v = view("hbpm_addpositiondialog", null, "orgId", 10L);
        PositionAddDiaLogEdit p = dialog(v);
        assertTpl(v, true, true);
        assertEquals(List.of(10L), f7(v, "adminorg"));
        assertEquals(List.of(t1), f7(v, "positiontpl"));
        v.getModel().setValue("positiontpl", t1);
        p.afterDoOperation(after("donothing_comfirm", true));
        BillShowParameter s = (BillShowParameter) parent(v).getShownForms().get(0);
        assertEquals("hbpm_positionhr", s.getFormId());
        assertEquals(OperationStatus.ADDNEW, s.getStatus());
        assertEquals(ShowType.MainNewTabPage, s.getOpenStyle().getShowType());
        assertEquals(String.valueOf(t1), s.getCustomParam("positiontpl"));
        assertEquals("10", s.getCustomParam("adminorg"));
        assertEquals("refresh", s.getCustomParam("operation"));
        assertEquals(List.of(parent(v)), v.getFormActions());
        assertTrue(v.isClosed());
    }

    /** J20: no covering template, mode 3, no parameters, an org change, no org, a failed confirm, a virtual org, no permission. */
    @Test
    void addPositionDialogRules() {
        org(10, "R", 0, "org", 500L);
        org(11, "S", 0, "org", 501L, "isvirtualorg", true);
        org(12, "Q", 0, "org", 502L);
        param(500, "2");
        param(501, "3");
        long t = tpl("applicationscope", List.of(sc(12, false)));
        FormView v = view("hbpm_addpositiondialog", null, "orgId", 10L);
        PositionAddDiaLogEdit p = dialog(v);
        assertTpl(v, false, false);
        assertEquals(List.of(), f7(v, "adminorg"));
        v.getModel().setValue("positiontpl", t);
        v.getModel().setValue("adminorg", 11L);
        p.propertyChanged(changed("hbpm_addpositiondialog", "adminorg"));
        assertNull(v.getModel().getValue("positiontpl"));
        assertTpl(v, true, false);
        p.afterDoOperation(after("donothing_comfirm", false));
        p.afterDoOperation(after("save", true));
        assertTrue(parent(v).getShownForms().isEmpty());
        assertFalse(v.isClosed());
        p.afterDoOperation(after("donothing_comfirm", true));
        assertNull(parent(v).getShownForms().get(0).getCustomParam("adminorg"));
        v.getModel().setValue("adminorg", null);
        p.propertyChanged(changed("hbpm_addpositiondialog", "adminorg"));
        assertEquals(false, v.getEnable("positiontpl"));
        FormView w = view("hbpm_addpositiondialog", null, "orgId", 12L);
        dialog(w);
        assertTpl(w, false, false);
    }

    /** J20: a template covers its scope orgs and, with subordinates, whole-segment descendants, unless an exception does. */
    @Test
    void templateScopeCoverage() {
        org(1, "R", 0);
        org(2, "A", 1, "structlongnumber", "R!A");
        org(3, "B", 2, "structlongnumber", "R!A!B");
        org(4, "AB", 1, "structlongnumber", "R!AB");
        long a = tpl("applicationscope", List.of(sc(2, true)), "exceptionscope", List.of(ex(3, false)));
        long b = tpl("applicationscope", List.of(sc(1, true)), "exceptionscope", List.of(ex(3, true)));
        tpl("issetscope", "0", "applicationscope", List.of(sc(2, false)));
        PositionTplApplicationScopeServiceImpl s = new PositionTplApplicationScopeServiceImpl();
        assertEquals(List.of(a, b), s.queryApplicationScope(2, "R!A"));
        assertEquals(List.of(), s.queryApplicationScope(3, "R!A!B"));
        assertEquals(List.of(a), s.queryApplicationScope(5, "R!A!B!C"));
        assertEquals(List.of(b), s.queryApplicationScope(4, "R!AB"));
    }

    /** J21: a pending version opens read-only with the tips, modify unlocks a pending position, save carries attachments and refreshes. */
    @Test
    void futureEdit() {
        position(50, "P", "datastatus", "0");
        version("hbpm_positionhr", 51, 50, "2999-01-01", "2999-12-31", "datastatus", "0");
        FormView v = view("hbpm_position_future", MemoryStore.load("hbpm_position_future", 51L), "isfuturetips", "1");
        PositionFutureEdit p = bind(new PositionFutureEdit(), v);
        p.afterBindData(ev());
        assertEquals(true, v.getVisible("future_modify"));
        assertEquals(false, v.getVisible("future_save"));
        assertEquals("hbpm_futuretipsshow", v.getShownForms().get(0).getFormId());
        assertEquals(ShowType.Modal, v.getShownForms().get(0).getOpenStyle().getShowType());
        p.afterDoOperation(after("future_modify", true));
        assertEquals(false, v.getVisible("future_modify"));
        assertEquals(true, v.getVisible("future_save"));
        assertEquals(true, v.getVisible("roleflexpanelap"));
        assertEquals(true, v.getEnable("adminorg"));
        assertEquals(true, v.getEnable("establishmentdate"));
        ((AttachmentPanel) v.getControl("attachmentpanelap")).bindData(List.of(Map.of("uid", "u1")));
        FormOperate save = new FormOperate("future_save");
        p.beforeDoOperation(new BeforeDoOperationEventArgs(save));
        assertTrue(save.getOption().getVariableValue("attachmentpanel").contains("u1"));
        p.afterDoOperation(new AfterDoOperationEventArgs(save, new OperationResult(true, List.of(51L))));
        assertEquals(List.of("refresh"), v.getInvokedOperations());
        assertFalse(v.isClosed());
    }

    /** J21: a tips record, a failed modify, an effective position, a copied version and a save effective today. */
    @Test
    void futureEditRules() {
        position(60, "P");
        version("hbpm_positionhr", 61, 60, HRDateTimeUtils.format(new Date()), "2999-12-31", "datastatus", "0", "sourcevid", 7L);
        add("hbpm_futuretips_record", "sysuser", USER);
        FormView v = view("hbpm_position_future", MemoryStore.load("hbpm_position_future", 61L), "isfuturetips", "1");
        PositionFutureEdit p = bind(new PositionFutureEdit(), v);
        p.afterBindData(ev());
        assertTrue(v.getShownForms().isEmpty());
        p.afterDoOperation(after("future_modify", false));
        assertEquals(false, v.getVisible("future_save"));
        p.afterDoOperation(after("future_modify", true));
        assertEquals(false, v.getVisible("roleflexpanelap"));
        assertNull(v.getEnable("adminorg"));
        v.getModel().setValue("name", "Q");
        p.afterDoOperation(after("future_save", true));
        BillShowParameter s = (BillShowParameter) v.getShownForms().get(0);
        assertEquals("hbpm_positionhr", s.getFormId());
        assertEquals(60L, s.getPkId());
        assertEquals(OperationStatus.VIEW, s.getStatus());
        assertEquals("hbpm_position_future", s.getCustomParam("source"));
        assertFalse(v.getModel().getDataChanged());
        assertTrue(v.isClosed());
        assertTrue(v.getInvokedOperations().isEmpty());
    }

    /** J22: closing the tips, the box untouched, records the user and closes. */
    @Test
    void futureTips() {
        FormView v = view("hbpm_futuretipsshow", null);
        bind(new PositionFutureTipsPlugin(), v).registerListener(ev());
        assertTrue(v.click("closeback"));
        assertTrue(v.isClosed());
        assertEquals(1, MemoryStore.select("hbpm_futuretips_record", new QFilter("sysuser", "=", USER).toArray(), null).size());
    }

    /** J23: sortfield opens the attribute picker; its returned field fills sortfield and sortfieldkey, no data or another action leaves them. */
    @Test
    void sortFieldChoice() {
        FormView v = view("hbpm_positionsortconfig", null);
        PositionSortConfigEditPlugin p = bind(new PositionSortConfigEditPlugin(), v);
        p.initialize();
        assertTrue(v.click("sortfield"));
        FormShowParameter s = v.getShownForms().get(0);
        assertEquals("bos_coderule_attr", s.getFormId());
        assertEquals("hbpm_positionhr", s.getCustomParam("dynamicObjectType"));
        assertEquals(ShowType.Modal, s.getOpenStyle().getShowType());
        assertEquals("sortfield", s.getCloseCallBack().getActionId());
        p.closedCallBack(new ClosedCallBackEvent("sortfield", Map.of("valueatributeshow", "Number", "valueatribute", "number")));
        p.closedCallBack(new ClosedCallBackEvent("sortfield", null));
        p.closedCallBack(new ClosedCallBackEvent("other", Map.of("valueatribute", "x")));
        assertEquals("Number", v.getModel().getValue("sortfield"));
        assertEquals("number", v.getModel().getValue("sortfieldkey"));
    }

    static FormView ordering(Object orgIds) {
        FormView v = view("hbpm_positionsort", null, "selectRowIds", orgIds);
        PositionSortEditPlugin p = bind(new PositionSortEditPlugin(), v);
        p.registerListener(ev());
        p.beforeBindData(ev());
        p.afterBindData(ev());
        return v;
    }

    static List<Long> grid(FormView v) {
        return ids(v.getModel().getEntryEntity("entryentity"), "position.id");
    }

    /** J24: the orgs' positions fill the grid by sort index without disabled ones; top/bottom move rows; the prompt fills htmlap; a saved order returns true. */
    @Test
    void positionOrdering() {
        add("hrcs_promptcontent", "form", "hbpm_positionsort", "panel", "flexpanelap5", "content", "<p>A</p><p>B</p>");
        org(10, "R", 0);
        position(1, "P1", "adminorg", 10L, "index", 30);
        position(2, "P2", "adminorg", 10L, "index", 10);
        position(3, "P3", "adminorg", 11L, "index", 20, "enable", "0");
        position(4, "P4", "adminorg", 12L, "index", 5);
        FormView v = ordering(List.of(10L, 11L));
        PositionSortEditPlugin p = (PositionSortEditPlugin) v.getPlugins().get(0);
        assertEquals("<p>A", ((Html) v.getControl("htmlap")).getConent());
        assertEquals(List.of(2L, 1L), grid(v));
        assertEquals(10L, v.getModel().getEntryEntity("entryentity").get(0).getLong("adminorg.id"));
        ((EntryGrid) v.getControl("entryentity")).selectRows(1);
        v.itemClick("advcontoolbarap", "btnsettop");
        assertEquals(List.of(1L, 2L), grid(v));
        ((EntryGrid) v.getControl("entryentity")).selectRows(0);
        v.itemClick("advcontoolbarap", "btnSetBottom");
        assertEquals(List.of(2L, 1L), grid(v));
        v.getModel().setValue("isshowdisabled", true);
        p.propertyChanged(changed("hbpm_positionsort", "isshowdisabled"));
        assertEquals(List.of(2L, 3L, 1L), grid(v));
        p.afterDoOperation(after("saveindex", false));
        assertTrue(v.getReturnedData().isEmpty());
        p.afterDoOperation(after("saveindex", true));
        assertEquals(List.of(true), v.getReturnedData());
    }

    /** J24: the configured sort field orders first; standard, deleted and old versions stay out; a rebind replaces rows; no prompt, no org rows. */
    @Test
    void positionOrderingRules() {
        add("hbpm_positionsortconfig", "sortfieldkey", "number");
        position(1, "B", "adminorg", 10L, "index", 1);
        position(2, "A", "adminorg", 10L, "index", 2);
        position(3, "C", "adminorg", 10L, "isstandardpos", "1");
        position(4, "D", "adminorg", 10L, "isdeleted", "1");
        version("hbpm_positionhr", 5, 1, "2000-01-01", "2000-12-31", "adminorg", 10L);
        FormView v = ordering(List.of(10L));
        assertEquals(List.of(2L, 1L), grid(v));
        ((PositionSortEditPlugin) v.getPlugins().get(0)).afterBindData(ev());
        assertEquals(List.of(2L, 1L), grid(v));
        assertNull(((Html) v.getControl("htmlap")).getConent());
        FormView w = ordering(List.of(99L));
        assertTrue(grid(w).isEmpty());
        assertTrue(w.getUpdatedViews().contains("entryentity"));
    }

    static FormView scope(long... tpls) {
        JSONArray ids = new JSONArray();
        Arrays.stream(tpls).forEach(ids::add);
        FormView v = view("hbpm_applicationscope", null, "positiontplId", ids);
        PositionTplApplicationscopeEdit p = bind(new PositionTplApplicationscopeEdit(), v);
        p.registerListener(ev());
        p.beforeBindData(ev());
        p.afterBindData(ev());
        return v;
    }

    static void row(FormView v, String entry, String key, Long org) {
        v.getModel().setValue(key, org, v.getModel().createNewEntryRow(entry));
    }

    static List<Long> stored(long tpl, String entry, String key) {
        return ids(MemoryStore.load("hbpm_positiontpl", tpl).getDynamicObjectCollection(entry), key);
    }

    static void tree() {
        org(1, "R", 0);
        org(2, "A", 1);
        org(3, "B", 2);
        org(4, "Q", 0);
    }

    /** J25: one template preloads its scopes; pickers exclude chosen orgs and keep exceptions in scope and permission; btnok saves and closes. */
    @Test
    void templateScope() {
        tree();
        grant("homs", "hbpm_positiontpl", add("perm_permitem", "number", "QXX0002").getString("id"));
        grant("homs", "hbpm_applicationscope", "3R3JCAUEPPO9", 2, 3, 4);
        long t = tpl("issetscope", "0", "applicationscope", List.of(sc(1, true)), "exceptionscope", List.of(ex(3, false)));
        FormView v = scope(t);
        assertEquals(true, v.getVisible("flexpanelap1"));
        assertEquals(false, v.getVisible("flexpanelap"));
        assertEquals(false, v.getVisible("exadd"));
        ((Tab) v.getControl("tabap")).select("tabpageap1");
        assertEquals(true, v.getVisible("exadd"));
        assertEquals(false, v.getVisible("add"));
        assertEquals(List.of(4L), f7(v, "adminorg"));
        assertEquals(List.of(2L), f7(v, "exceptionadminorg"));
        row(v, "applicationscope", "adminorg", 4L);
        assertTrue(v.click("btnok"));
        assertEquals(List.of(1L, 4L), stored(t, "applicationscope", "adminorg.id"));
        assertEquals(List.of(3L), stored(t, "exceptionscope", "exceptionadminorg.id"));
        assertEquals("1", MemoryStore.load("hbpm_positiontpl", t).getString("issetscope"));
        assertEquals(List.of(2), v.getReturnedData());
        assertTrue(parent(v).getNotifications().get(0).startsWith("success: "));
        assertEquals(List.of(parent(v)), v.getFormActions());
        assertTrue(v.isClosed());
        assertTrue(logs().isEmpty());
    }

    /** J25: btnok refuses no add permission, an exception outside the scope, a row without org, no row, and several templates without a mode. */
    @Test
    void templateScopeValidation() {
        tree();
        String item = add("perm_permitem", "number", "QXX0002").getString("id");
        long t = tpl("issetscope", "0", "applicationscope", List.of(sc(1, false)));
        long u = tpl();
        FormView v = scope(t);
        assertFalse(v.click("btnok"));
        assertTrue(last(v.getNotifications()).startsWith("error: "));
        assertTrue(logs().isEmpty());
        grant("homs", "hbpm_positiontpl", item);
        row(v, "exceptionscope", "exceptionadminorg", 2L);
        assertFalse(v.click("btnok"));
        v.getModel().setValue("exceptionadminorg", 1L, 0);
        row(v, "applicationscope", "adminorg", null);
        assertFalse(v.click("btnok"));
        v.getModel().getEntryEntity("applicationscope").clear();
        v.getModel().getEntryEntity("exceptionscope").clear();
        assertFalse(v.click("btnok"));
        FormView w = scope(t, u);
        assertEquals(true, w.getVisible("flexpanelap"));
        BeforeDoOperationEventArgs add = new BeforeDoOperationEventArgs(new NewEntry("newentry"));
        ((PositionTplApplicationscopeEdit) w.getPlugins().get(0)).beforeDoOperation(add);
        assertTrue(add.isCancel());
        row(w, "applicationscope", "adminorg", 1L);
        assertFalse(w.click("btnok"));
        assertEquals(4, logs().size());
        assertTrue(logs().stream().allMatch(l -> "hbpm_applicationscope".equals(l.getBizObjID())));
        assertTrue(v.getNotifications().subList(1, 4).stream().allMatch(n -> n.startsWith("tip: ")));
        assertEquals(2, w.getNotifications().size());
        assertFalse(v.isClosed() || w.isClosed());
        assertEquals("0", MemoryStore.load("hbpm_positiontpl", t).getString("issetscope"));
    }

    /** J25: with several templates, mode 1 appends and its exception picker reaches their stored scopes; mode 2 replaces. */
    @Test
    void templateScopeModes() {
        tree();
        grant("homs", "hbpm_applicationscope", "3R3JCAUEPPO9");
        long t = tpl("applicationscope", List.of(sc(1, true)));
        long u = tpl("applicationscope", List.of(sc(4, false)));
        FormView v = scope(t, u);
        v.getModel().setValue("radiogroupfield", "1");
        assertEquals(List.of(1L, 2L, 3L, 4L), f7(v, "exceptionadminorg"));
        row(v, "exceptionscope", "exceptionadminorg", 3L);
        assertTrue(v.click("btnok"));
        assertEquals(List.of(4L), stored(u, "applicationscope", "adminorg.id"));
        assertEquals(List.of(3L), stored(u, "exceptionscope", "exceptionadminorg.id"));
        FormView w = scope(t, u);
        w.getModel().setValue("radiogroupfield", "2");
        row(w, "applicationscope", "adminorg", 2L);
        assertTrue(w.click("btnok"));
        for (long id : new long[]{t, u}) {
            assertEquals(List.of(2L), stored(id, "applicationscope", "adminorg.id"));
            assertTrue(stored(id, "exceptionscope", "exceptionadminorg.id").isEmpty());
        }
    }
}
