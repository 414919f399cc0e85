package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.*;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.*;
import kd.bos.form.container.Tab;
import kd.bos.form.control.*;
import kd.bos.form.events.*;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.*;
import kd.bos.mvc.form.*;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplValidateServiceImpl;
import kd.hrmp.hbpm.formplugin.web.position.*;
import kd.hrmp.hbpm.formplugin.web.position.mob.*;

class TreeMobileJobsTest extends HostTestBase {

    private static final EventObject E = new EventObject("host");

    private static ListView lv(String form, String bill, Object... params) {
        ListView v = new ListView(form, bill);
        v.getFormShowParameter().setAppId("homs");
        for (int i = 0; i < params.length; i += 2) {
            v.getFormShowParameter().setCustomParam((String) params[i], params[i + 1]);
        }
        return v;
    }

    private static <P extends AbstractTreeListPlugin> P tree(P p, ListView v) {
        bind(p, v).registerListener(E);
        p.initialize();
        p.initializeTree(E);
        return p;
    }

    private static List<Object> ids(ListView v) { return v.loadPage(0, 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()); }
    private static void click(ListView v, String node) { v.getTreeListView().getTreeView().treeNodeClick("", node); }
    private static Object node(ListView v) { return v.getTreeListView().getTreeModel().getCurrentNodeId(); }
    private static String vs(ListView v) { return v.getPageCache().get("viewstdpos"); }
    private static PropertyChangedArgs pc(String entity, String key) { return new PropertyChangedArgs(MetadataServiceHelper.getDataEntityType(entity).getProperty(key)); }
    private static Object pk(List<Object> back) { return ((ListSelectedRowCollection) back.get(0)).get(0).getPrimaryKeyValue(); }

    private static BeforeDoOperationEventArgs op(PositionTreeList p, String key) {
        BeforeDoOperationEventArgs a = new BeforeDoOperationEventArgs(new FormOperate(key));
        p.beforeDoOperation(a);
        return a;
    }

    private static void orgs() {
        org(10, "A", 0, "org", ORG, "sortcode", "2");
        org(11, "A!B", 10, "org", ORG, "sortcode", "1", "sourcevid", 111L);
        org(12, "A!B!C", 11, "org", ORG);
    }

    private static void seed() {
        orgs();
        grant("homs", "hbpm_positionhrf7", "47150e89000000ac");
        version("haos_adminorg", 110, 11, "2020-01-01", "2020-12-31");
        version("haos_adminorg", 111, 11, "2021-01-01", "9999-12-31");
        position(1, "P1", "adminorg", 10L);
        position(2, "P2", "adminorg", 11L);
        position(3, "P3", "adminorg", 12L);
    }

    private static void off(ListView v, String key) { assertEquals(Boolean.FALSE, v.getVisible(key)); }
    private static Tab tab(ListView v) { return v.getControl("tabap"); }

    private static boolean dlg(long org, Map<String, Object> m) {
        return new PositionTplValidateServiceImpl().openDialogOrPositionBill(org).test(new HashMap<>(m));
    }

    private static void params(String json) { add("bos_appparam", "app", "homs", "org", ORG, "data", json); }

    private static void tpl(String enable, long org, boolean sub, Long except) {
        add("hbpm_positiontpl", "issetscope", "1", "enable", enable,
                "applicationscope", List.of(Map.of("adminorg", org, "containssubordinate", sub)),
                "exceptionscope", except == null ? List.of() : List.of(Map.of("exceptionadminorg", except)));
    }

    @Test /** J17: "new" on the focused org opens the template dialog when a template covers it, else a new position bill. */
    void newPositionFromTree() {
        orgs();
        grant("homs", "hbpm_positionhr", "47150e89000000ac");
        params("{\"openpositiontpl\":true,\"radiogroupfield\":\"2\"}");
        tpl("1", 11, false, null);
        ListView v = lv("hbpm_positionhr", "hbpm_positionhr");
        PositionTreeList p = tree(new PositionTreeList(), v);
        click(v, "11");
        assertTrue(op(p, "new").isCancel());
        FormShowParameter f = v.getShownForms().get(0);
        assertEquals("hbpm_addpositiondialog", f.getFormId());
        assertEquals(ShowType.Modal, f.getOpenStyle().getShowType());
        assertEquals(11L, f.getCustomParam("orgId"));
        assertEquals("refresh", f.getCustomParam("operation"));
        click(v, "10");
        op(p, "new");
        f = v.getShownForms().get(1);
        assertEquals("hbpm_positionhr", f.getFormId());
        assertEquals(OperationStatus.ADDNEW, f.getStatus());
        assertEquals(ShowType.MainNewTabPage, f.getOpenStyle().getShowType());
        assertEquals(Map.of("adminorg", "10", "radiogroupfield", "2", "operation", "refresh"), f.getCustomParams());
        assertTrue(v.getNotifications().isEmpty());
    }

    @Test /** J17 errors: no org yet, an org the user may not see, no focused node, other operations. */
    void newPositionRefusals() {
        ListView v = lv("hbpm_positionhr", "hbpm_positionhr");
        PositionTreeList p = tree(new PositionTreeList(), v);
        assertTrue(op(p, "new").isCancel());
        assertTrue(v.getNotifications().get(0).startsWith("error: "));
        orgs();
        grant("homs", "hbpm_positionhr", "47150e89000000ac", 11);
        p.initializeTree(E);
        op(p, "new");
        assertTrue(v.getNotifications().get(1).startsWith("error: "));
        click(v, "11");
        op(p, "new");
        assertEquals("3", v.getShownForms().get(0).getCustomParam("radiogroupfield"));
        v.getTreeListView().getTreeView().treeNodeClick("", null);
        assertTrue(op(p, "new").isCancel());
        assertFalse(op(p, "save").isCancel());
        assertEquals(2, v.getNotifications().size());
        assertEquals(1, v.getShownForms().size());
    }

    @Test /** J17 rule: org parameters and template scopes (subordinates by whole segment, exceptions, disabled) decide. */
    void templateDialogRule() {
        orgs();
        org(13, "AB", 0, "org", 200L);
        Map<String, Object> m = new HashMap<>();
        assertFalse(new PositionTplValidateServiceImpl().openDialogOrPositionBill(11L).test(m));
        assertTrue(m.isEmpty());
        params("{\"openpositiontpl\":false}");
        assertFalse(dlg(11L, Map.of()));
        assertTrue(dlg(11L, Map.of("openpositiontpl", true, "radiogroupfield", "1")));
        Map<String, Object> mode2 = Map.of("openpositiontpl", true, "radiogroupfield", "2");
        tpl("0", 10, true, null);
        assertFalse(dlg(11L, mode2));
        tpl("1", 10, true, 12L);
        assertTrue(dlg(11L, mode2));
        assertFalse(dlg(12L, mode2));
        assertFalse(dlg(13L, mode2));
    }

    @Test /** J18: actual view with org tree: panels, columns, node-click filter, fixed effect date, row click focuses the org. */
    void positionPickerWithTree() {
        seed();
        ListView v = lv("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showEnableDate", "1", "positionChartDate", "2024-05-01");
        PositionF7TreeList p = tree(new PositionF7TreeList(), v);
        p.beforeBindData(E);
        p.afterBindData(E);
        assertEquals("0", vs(v));
        assertEquals(Boolean.TRUE, v.getVisible("flexpanelap1"));
        assertFalse(((SplitContainer) v.getControl("splitcontainerap")).isPanelHidden(SplitDirection.left));
        assertEquals(date("2024-05-01"), v.getModel().getValue("effectdate"));
        assertEquals(Boolean.FALSE, v.getEnable("effectdate"));
        assertEquals("10", node(v));
        click(v, "11");
        assertEquals(List.of(2L, 3L), ids(v));
        assertEquals(3, v.getListColumns().size());
        v.rowClick(1L);
        assertEquals("10", node(v));
    }

    @Test /** J18 standard view (showBasedata 1): caption, hidden tree, stposition columns, no node filter, refresh on change. */
    void positionPickerStandardView() {
        seed();
        position(4, "S1", "isstandardpos", "1");
        ListView v = lv("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showBasedata", "1");
        new PositionF7TreeList().preOpenForm(new PreOpenFormEventArgs(v.getFormShowParameter()));
        assertNotNull(v.getFormShowParameter().getCaption());
        PositionF7TreeList p = tree(new PositionF7TreeList(), v);
        p.beforeBindData(E);
        assertEquals("1", vs(v));
        off(v, "poschooseflex");
        off(v, "flexpanelap1");
        assertTrue(((SplitContainer) v.getControl("splitcontainerap")).isPanelHidden(SplitDirection.left));
        click(v, "11");
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(v));
        assertEquals("positiontype.name", v.getListColumns().get(2).getListFieldKey());
        p.propertyChanged(pc("hbpm_posorgtreelistf7", "viewstdpos"));
        assertEquals(List.of("refresh"), v.getInvokedOperations());
    }

    @Test /** J18 view choice: parameter, else existing data kinds (cached), else the model; flat style; relation parent. */
    void positionPickerViewChoice() {
        grant("homs", "hbpm_positionhrf7", "47150e89000000ac");
        position(1, "P1");
        position(2, "S1", "isstandardpos", "1", "isdeleted", "1");
        ListView v = lv("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showBasedata", "2");
        v.getModel().setValue("viewstdpos", true);
        PositionF7TreeList p = tree(new PositionF7TreeList(), v);
        p.beforeBindData(E);
        assertEquals("0", vs(v));
        off(v, "poschooseflex");
        position(2, "S1", "isstandardpos", "1");
        p.beforeBindData(E);
        assertEquals("0", vs(v));
        v.getPageCache().remove("haveStdPositionData");
        p.beforeBindData(E);
        assertEquals("1", vs(v));
        assertEquals(Boolean.TRUE, v.getVisible("poschooseflex"));
        v.getFormShowParameter().setCustomParam("viewstdpos", false);
        v.getFormShowParameter().setCustomParam("showStyle", "0");
        v.setParentView(new FormView("homs_positionrelation"));
        p.beforeBindData(E);
        p.afterBindData(E);
        assertEquals("0", vs(v));
        off(v, "poschooseflex");
        off(v, "flexpanelap1");
        off(v, "isshowdisabled");
        click(v, "x");
        assertEquals(List.of(1L, 2L), ids(v));
    }

    @Test /** J18 history tree: version nodes on the date under the given root org; row click gives the version (today: sourcevid). */
    void positionPickerHistoryTree() {
        seed();
        ListView v = lv("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "queryDate", "1", "adminorg.id", "11");
        v.getModel().setValue("effectdate", date("2020-06-01"));
        ((FormDataModel) v.getModel()).setDataEntity(v.getModel().getDataEntity());
        PositionF7TreeList p = tree(new PositionF7TreeList(), v);
        p.beforeBindData(E);
        assertEquals("110", node(v));
        ((TreeListModel) v.getTreeListView().getTreeModel()).setCurrentNodeId(null);
        v.rowClick(2L);
        assertEquals("110", node(v));
        p.propertyChanged(pc("hbpm_posorgtreelistf7", "effectdate"));
        assertEquals(List.of(2L, 3L), ids(v));
        v.getModel().setValue("effectdate", new Date());
        v.rowClick(2L);
        assertEquals("111", node(v));
    }

    @Test /** J19: a tree of org versions; a node click lists its permitted org's positions (and children's with chkincludechild); a row click gives the org version on the search date. */
    void historyOrgTree() {
        seed();
        version("haos_adminorg", 101, 10, "2020-01-01", "9999-12-31");
        version("haos_adminorg", 121, 12, "2020-01-01", "9999-12-31");
        grant("homs", "hbpm_positionhis", "47150e89000000ac", 11, 12);
        ListView v = lv("hbpm_positionhis", "hbpm_positionhis");
        PositionHisOrgTreeList p = tree(new PositionHisOrgTreeList(), v);
        p.afterBindData(E);
        assertEquals("true", v.getPageCache().get("is_show_future_date"));
        assertEquals("101", node(v));
        click(v, "111");
        assertEquals(List.of(2L), ids(v));
        v.getModel().setValue("chkincludechild", true);
        click(v, "101");
        assertEquals(List.of(2L, 3L), ids(v));
        v.rowClick(2L);
        assertEquals("111", node(v));
        v.getPageCache().put("searchdate", JSON.toJSONString(LocalDate.of(2019, 6, 1)));
        v.rowClick(2L);
        assertEquals("111", node(v));
        v.getPageCache().put("searchdate", JSON.toJSONString(LocalDate.of(2020, 6, 1)));
        v.rowClick(2L);
        assertEquals("110", node(v));
    }

    private static ListView mob(Object... params) {
        ListView v = lv("hbpm_positionhrf7", "hbpm_positionhrf7", params);
        tab(v).setCurrentTab("tab_pos");
        for (var p : List.of(new PositionMobF7Plugin(), new PositionMobListPlugin())) {
            bind(p, v).preOpenForm(new PreOpenFormEventArgs(v.getFormShowParameter()));
            p.registerListener(E);
            p.beforeBindData(E);
        }
        return v;
    }

    private static void mobData() {
        orgs();
        position(1, "P1", "adminorg", 10L, "index", 1);
        position(2, "P2", "adminorg", 11L, "index", 2);
        position(3, "P3", "adminorg", 11L, "index", 1);
        position(4, "P4", "adminorg", 10L, "isdeleted", "1");
        position(5, "S1", "isstandardpos", "1", "adminorg", 10L);
    }

    private static List<Object> close(ListView v, Object... pks) {
        v.getSelectedRows().clear();
        for (Object pk : pks) {
            v.getSelectedRows().add(new ListSelectedRow(pk));
        }
        ((PositionMobF7Plugin) v.getPlugins().get(0)).beforeClosed(new BeforeClosedEvent(v));
        return v.getReturnedData();
    }

    @Test /** J29: actual view filtered by the chosen org, refresh on change; on close the selection returns as boids. */
    void mobilePicker() {
        mobData();
        ListView v = mob("queryDate", "1", "returnType", "boid");
        assertEquals("0", vs(v));
        assertEquals(Boolean.TRUE, v.getVisible("fpsearchadminorg"));
        v.getModel().setValue("adminorg", 11L);
        v.getPlugins().get(0).propertyChanged(pc("hbpm_positionhrf7", "adminorg"));
        assertEquals(List.of("refresh"), v.getInvokedOperations());
        assertEquals(List.of(3L, 2L), ids(v));
        version("hbpm_positionhr", 21, 2, "2020-01-01", "9999-12-31");
        assertEquals(2L, pk(close(v, 21L)));
    }

    @Test /** J30: standard tab lists standard positions with no org name; actual tab lists undeleted ones by org sort code, index. */
    void mobileList() {
        mobData();
        ListView v = mob();
        v.getModel().setValue("adminorg", 11L);
        tab(v).select("tab_std");
        assertEquals("1", vs(v));
        off(v, "fpsearchadminorg");
        assertEquals(List.of(5L), ids(v));
        assertEquals("", v.getFormatValue(0, "adminorg.name"));
        tab(v).select("tab_pos");
        v.getModel().setValue("adminorg", null);
        assertEquals(List.of(3L, 2L, 1L), ids(v));
        assertEquals("A", v.getFormatValue(2, "adminorg.name"));
        assertEquals(List.of("refresh", "refresh"), v.getInvokedOperations());
    }

    @Test /** J29 view choice (parameter, data kinds over the tab) and return keys: none selected, kept keys, sourcevid. */
    void mobilePickerChoiceAndReturn() {
        position(2, "P2", "sourcevid", 21L);
        ListView v = mob("showBasedata", "2", "queryDate", "0", "returnType", "id");
        position(3, "S1", "isstandardpos", "1");
        tab(v).select("tab_std");
        assertEquals("0", vs(v));
        off(v, "poschooseflex");
        assertTrue(close(v).isEmpty());
        assertEquals(21L, pk(close(v, 2L)));
        v = mob("viewstdpos", true, "queryDate", "0", "returnType", "boid");
        assertEquals("1", vs(v));
        off(v, "poschooseflex");
        assertTrue(close(v, 2L).isEmpty());
        v = mob("viewstdpos", false);
        assertEquals("0", vs(v));
        assertEquals(2L, pk(close(v, 2L)));
    }
}
