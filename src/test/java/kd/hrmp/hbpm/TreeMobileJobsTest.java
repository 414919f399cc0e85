/*
 * The tree-list and mobile jobs, played as the host plays them: the plug-ins are
 * bound to a list view opened from app homs and registered, tree plug-ins are given their tree, then
 * the tests click nodes and rows, run operations, change properties and select tabs, and check the
 * rows, the focused node, what is shown or hidden and what comes back on close.
 */
package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplValidateServiceImpl;
import kd.hrmp.hbpm.formplugin.web.position.PositionF7TreeList;
import kd.hrmp.hbpm.formplugin.web.position.PositionHisOrgTreeList;
import kd.hrmp.hbpm.formplugin.web.position.PositionTreeList;
import kd.hrmp.hbpm.formplugin.web.position.mob.PositionMobF7Plugin;
import kd.hrmp.hbpm.formplugin.web.position.mob.PositionMobListPlugin;

/**
 * Each test seeds the in-memory data through the inherited helpers, builds a list view for one
 * form and entity, and drives the plug-ins through their lifecycle hooks by hand; the only field
 * is the shared constant event.
 */
class TreeMobileJobsTest extends HostTestBase {

    /**
     * One event object, sourced "host", is handed to every lifecycle hook (registerListener,
     * initializeTree, beforeBindData, afterBindData) in place of one the host would raise.
     */
    private static final EventObject HOST_EVENT = new EventObject("host");

    /**
     * The order is required: the plug-in is bound and registers its listeners, then initializes,
     * and only then builds its tree. A test that adds orgs afterwards calls initializeTree again
     * to rebuild the tree.
     */
    private static <P extends AbstractTreeListPlugin> P tree(P plugin, ListView view) {
        bind(plugin, view).registerListener(HOST_EVENT);
        plugin.initialize();
        plugin.initializeTree(HOST_EVENT);
        return plugin;
    }

    /**
     * Lists the primary keys of the rows from loadPage(0, 0) in the order they come back, so an
     * assertion checks both which rows pass the filter and how they are sorted.
     */
    private static List<Object> ids(ListView view) { return view.loadPage(0, 0).stream().map(DynamicObject::getPkValue).collect(Collectors.toList()); }
    /**
     * Clicks a tree node by its string id, with an empty first argument; passing a null id clears
     * the focused node.
     */
    private static void click(ListView view, String node) { view.getTreeListView().getTreeView().treeNodeClick("", node); }
    /**
     * The focused node id is compared with strings such as "10" or "110", not with numbers.
     */
    private static Object node(ListView view) { return view.getTreeListView().getTreeModel().getCurrentNodeId(); }
    /**
     * Reads the "viewstdpos" flag the plug-ins write into the page cache: the tests expect "0" for
     * the actual-position view and "1" for the standard one.
     */
    private static String viewStdPos(ListView view) { return view.getPageCache().get("viewstdpos"); }
    /**
     * Takes the property from the entity's metadata, so the plug-in receives the same property
     * object a real field change would carry.
     */
    private static PropertyChangedArgs propertyChange(String entity, String key) { return new PropertyChangedArgs(MetadataServiceHelper.getDataEntityType(entity).getProperty(key)); }
    /**
     * Only the first row of the first returned collection is read; callers check for an empty
     * return first where none is expected.
     */
    private static Object firstReturnedKey(List<Object> returned) { return ((ListSelectedRowCollection) returned.get(0)).get(0).getPrimaryKeyValue(); }

    /**
     * The args are returned so a caller can check isCancel; the plug-in cancels "new" when it
     * opens its own form, and when it refuses.
     */
    private static BeforeDoOperationEventArgs operate(PositionTreeList plugin, String key) {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key));
        plugin.beforeDoOperation(args);
        return args;
    }

    /**
     * Builds the chain 10 "A" → 11 "A!B" → 12 "A!B!C". Org 11 sorts before org 10 (sortcode "1"
     * against "2") and carries sourcevid 111, its current version in seed().
     */
    private static void orgs() {
        org(10, "A", 0, "org", ORG, "sortcode", "2");
        org(11, "A!B", 10, "org", ORG, "sortcode", "1", "sourcevid", 111L);
        org(12, "A!B!C", 11, "org", ORG);
    }

    /**
     * Org 11 gets two dated versions, 110 for 2020 and 111 from 2021 on, and each org gets one
     * position: P1 on 10, P2 on 11, P3 on 12.
     */
    private static void seed() {
        orgs();
        grant("homs", "hbpm_positionhrf7", "47150e89000000ac");
        version("haos_adminorg", 110, 11, "2020-01-01", "2020-12-31");
        version("haos_adminorg", 111, 11, "2021-01-01", "9999-12-31");
        position(1, "P1", "adminorg", 10L);
        position(2, "P2", "adminorg", 11L);
        position(3, "P3", "adminorg", 12L);
    }

    /**
     * Passes only when visibility was explicitly set to false.
     */
    private static void assertHidden(ListView view, String key) { assertEquals(Boolean.FALSE, view.getVisible(key)); }
    /**
     * The "tabap" control holds the mobile picker's tab_pos and tab_std tabs.
     */
    private static Tab tab(ListView view) { return view.getControl("tabap"); }

    /**
     * The parameters are copied into a HashMap so the predicate always receives a mutable map,
     * even when a caller passes an immutable Map.of.
     */
    private static boolean opensDialog(long org, Map<String, Object> parameters) {
        return new PositionTplValidateServiceImpl().openDialogOrPositionBill(org).test(new HashMap<>(parameters));
    }

    /**
     * Stores the app parameters for app "homs" and org ORG as a JSON string.
     */
    private static void appParameters(String json) { add("bos_appparam", "app", "homs", "org", ORG, "data", json); }

    /**
     * Adds a position template with its scope set: enable "1" or "0", one application org with its
     * containssubordinate flag, and an optional excepted org.
     */
    private static void template(String enable, long org, boolean withSubordinates, Long exceptOrg) {
        add("hbpm_positiontpl", "issetscope", "1", "enable", enable,
                "applicationscope", List.of(Map.of("adminorg", org, "containssubordinate", withSubordinates)),
                "exceptionscope", exceptOrg == null ? List.of() : List.of(Map.of("exceptionadminorg", exceptOrg)));
    }

    /** The "new" operation on the focused org opens the template dialog when a template covers it, else a new position bill. */
    @Test
    void newPositionFromTree() {
        orgs();
        grant("homs", "hbpm_positionhr", "47150e89000000ac");
        appParameters("{\"openpositiontpl\":true,\"radiogroupfield\":\"2\"}");
        // The enabled template covers org 11 only, since subordinates are excluded, so org 10
        // falls outside it.
        template("1", 11, false, null);
        ListView view = listView("hbpm_positionhr", "hbpm_positionhr");
        PositionTreeList plugin = tree(new PositionTreeList(), view);
        // Org 11 is covered by the template, so "new" is cancelled and the modal template dialog
        // opens in its place.
        click(view, "11");
        assertTrue(operate(plugin, "new").isCancel());
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("hbpm_addpositiondialog", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(11L, shown.getCustomParam("orgId"));
        assertEquals("refresh", shown.getCustomParam("operation"));
        // Org 10 is not covered, so a new position bill opens instead. The org id arrives as the
        // string "10", and mode "2" is copied from the app parameters.
        click(view, "10");
        operate(plugin, "new");
        shown = view.getShownForms().get(1);
        assertEquals("hbpm_positionhr", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        assertEquals(Map.of("adminorg", "10", "radiogroupfield", "2", "operation", "refresh"), shown.getCustomParams());
        // Neither the dialog path nor the bill path posts a notification.
        assertTrue(view.getNotifications().isEmpty());
    }

    /** No org yet, an org the user may not see, no focused node, other operations. */
    @Test
    void newPositionRefusals() {
        ListView view = listView("hbpm_positionhr", "hbpm_positionhr");
        PositionTreeList plugin = tree(new PositionTreeList(), view);
        // With no orgs seeded at all, "new" is cancelled with an error notification.
        assertTrue(operate(plugin, "new").isCancel());
        assertTrue(view.getNotifications().get(0).startsWith("error: "));
        orgs();
        // The user is granted org 11 only, and the tree is rebuilt; the next "new" is refused with
        // a second error.
        grant("homs", "hbpm_positionhr", "47150e89000000ac", 11);
        plugin.initializeTree(HOST_EVENT);
        operate(plugin, "new");
        assertTrue(view.getNotifications().get(1).startsWith("error: "));
        // After a click on the permitted org 11 a bill opens. With no app parameters stored, it
        // carries radiogroupfield "3".
        click(view, "11");
        operate(plugin, "new");
        assertEquals("3", view.getShownForms().get(0).getCustomParam("radiogroupfield"));
        // Clearing the focused node makes "new" cancel without a notification, since the count
        // stays at two. Other operations such as "save" pass through uncancelled.
        view.getTreeListView().getTreeView().treeNodeClick("", null);
        assertTrue(operate(plugin, "new").isCancel());
        assertFalse(operate(plugin, "save").isCancel());
        assertEquals(2, view.getNotifications().size());
        assertEquals(1, view.getShownForms().size());
    }

    /** Org parameters decide, then in mode 2 an enabled template that covers the org (scope rules: templateScopeCoverage). */
    @Test
    void templateDialogRule() {
        orgs();
        Map<String, Object> parameters = new HashMap<>();
        // With no stored parameters and an empty map, no dialog is chosen and the predicate leaves
        // the map empty.
        assertFalse(new PositionTplValidateServiceImpl().openDialogOrPositionBill(11L).test(parameters));
        assertTrue(parameters.isEmpty());
        appParameters("{\"openpositiontpl\":false}");
        assertFalse(opensDialog(11L, Map.of()));
        // The passed map, openpositiontpl true with mode "1", yields the dialog even though the
        // stored parameters say false and no template exists.
        assertTrue(opensDialog(11L, Map.of("openpositiontpl", true, "radiogroupfield", "1")));
        Map<String, Object> mode2 = Map.of("openpositiontpl", true, "radiogroupfield", "2");
        // In mode "2" a disabled template on org 10 with subordinates does not count for org 11.
        template("0", 10, true, null);
        assertFalse(opensDialog(11L, mode2));
        // An enabled template on org 10 with subordinates covers org 11, because only org 12 is
        // excepted.
        template("1", 10, true, 12L);
        assertTrue(opensDialog(11L, mode2));
    }

    /** Actual view with org tree: panels, columns, node-click filter, fixed effect date, row click focuses the org. */
    @Test
    void positionPickerWithTree() {
        seed();
        // showEnableDate "1" together with positionChartDate sets the effect date to that day and
        // disables the field.
        ListView view = listView("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showEnableDate", "1", "positionChartDate", "2024-05-01");
        PositionF7TreeList plugin = tree(new PositionF7TreeList(), view);
        plugin.beforeBindData(HOST_EVENT);
        plugin.afterBindData(HOST_EVENT);
        assertEquals("0", viewStdPos(view));
        assertEquals(Boolean.TRUE, view.getVisible("flexpanelap1"));
        assertFalse(((SplitContainer) view.getControl("splitcontainerap")).isPanelHidden(SplitDirection.left));
        assertEquals(date("2024-05-01"), view.getModel().getValue("effectdate"));
        assertEquals(Boolean.FALSE, view.getEnable("effectdate"));
        // The root org 10 is focused after the tree is built.
        assertEquals("10", node(view));
        click(view, "11");
        // A click on org 11 lists the positions of org 11 and of its child 12, so P2 and P3 but
        // not P1.
        assertEquals(List.of(2L, 3L), ids(view));
        assertEquals(3, view.getListColumns().size());
        // A click on row P1 moves the focus to its org, 10.
        view.rowClick(1L);
        assertEquals("10", node(view));
    }

    /** Standard view (showBasedata 1): caption, hidden tree, stposition columns, no node filter, refresh on change. */
    @Test
    void positionPickerStandardView() {
        seed();
        position(4, "S1", "isstandardpos", "1");
        ListView view = listView("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showBasedata", "1");
        // preOpenForm on a separate plug-in instance sets the caption on the shared show parameter
        // before the view is built.
        new PositionF7TreeList().preOpenForm(new PreOpenFormEventArgs(view.getFormShowParameter()));
        assertNotNull(view.getFormShowParameter().getCaption());
        PositionF7TreeList plugin = tree(new PositionF7TreeList(), view);
        plugin.beforeBindData(HOST_EVENT);
        assertEquals("1", viewStdPos(view));
        assertHidden(view, "poschooseflex");
        assertHidden(view, "flexpanelap1");
        assertTrue(((SplitContainer) view.getControl("splitcontainerap")).isPanelHidden(SplitDirection.left));
        click(view, "11");
        // In the standard view a node click does not filter the rows: all four positions are
        // listed, standard S1 included.
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(view));
        assertEquals("positiontype.name", view.getListColumns().get(2).getListFieldKey());
        // A change of the viewstdpos field invokes "refresh" exactly once.
        plugin.propertyChanged(propertyChange("hbpm_posorgtreelistf7", "viewstdpos"));
        assertEquals(List.of("refresh"), view.getInvokedOperations());
    }

    /** View choice: parameter, else existing data kinds (cached), else the model; flat style; relation parent. */
    @Test
    void positionPickerViewChoice() {
        grant("homs", "hbpm_positionhrf7", "47150e89000000ac");
        position(1, "P1");
        // The only standard position is marked deleted, so no standard data is found.
        position(2, "S1", "isstandardpos", "1", "isdeleted", "1");
        ListView view = listView("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "showBasedata", "2");
        // The model's flag is true, but the view still comes out as actual ("0") with the chooser
        // hidden, because no undeleted standard data exists.
        view.getModel().setValue("viewstdpos", true);
        PositionF7TreeList plugin = tree(new PositionF7TreeList(), view);
        plugin.beforeBindData(HOST_EVENT);
        assertEquals("0", viewStdPos(view));
        assertHidden(view, "poschooseflex");
        // Once S1 is undeleted the view stays "0", because the answer is cached under
        // "haveStdPositionData". Removing that key makes the next bind find the data and show the
        // chooser.
        position(2, "S1", "isstandardpos", "1");
        plugin.beforeBindData(HOST_EVENT);
        assertEquals("0", viewStdPos(view));
        view.getPageCache().remove("haveStdPositionData");
        plugin.beforeBindData(HOST_EVENT);
        assertEquals("1", viewStdPos(view));
        assertEquals(Boolean.TRUE, view.getVisible("poschooseflex"));
        // The viewstdpos parameter false overrides the model's true. With showStyle "0" and a
        // parent view of "homs_positionrelation", the chooser, the tree panel and isshowdisabled
        // are all hidden.
        view.getFormShowParameter().setCustomParam("viewstdpos", false);
        view.getFormShowParameter().setCustomParam("showStyle", "0");
        view.setParentView(new FormView("homs_positionrelation"));
        plugin.beforeBindData(HOST_EVENT);
        plugin.afterBindData(HOST_EVENT);
        assertEquals("0", viewStdPos(view));
        assertHidden(view, "poschooseflex");
        assertHidden(view, "flexpanelap1");
        assertHidden(view, "isshowdisabled");
        // Node "x" matches no org, and the list shows both positions, including the standard one.
        click(view, "x");
        assertEquals(List.of(1L, 2L), ids(view));
    }

    /** History tree: version nodes on the date under the given root org; row click gives the version (today: sourcevid). */
    @Test
    void positionPickerHistoryTree() {
        seed();
        // queryDate "1" selects the history tree, and "adminorg.id" "11" roots it at org 11.
        ListView view = listView("hbpm_posorgtreelistf7", "hbpm_positionhrf7", "queryDate", "1", "adminorg.id", "11");
        view.getModel().setValue("effectdate", date("2020-06-01"));
        ((FormDataModel) view.getModel()).setDataEntity(view.getModel().getDataEntity());
        PositionF7TreeList plugin = tree(new PositionF7TreeList(), view);
        plugin.beforeBindData(HOST_EVENT);
        // On 2020-06-01 the focus goes to version 110 of org 11, the version whose date range
        // covers that day.
        assertEquals("110", node(view));
        ((TreeListModel) view.getTreeListView().getTreeModel()).setCurrentNodeId(null);
        view.rowClick(2L);
        assertEquals("110", node(view));
        // A change of the effect date lists the positions of org 11 and of its child 12.
        plugin.propertyChanged(propertyChange("hbpm_posorgtreelistf7", "effectdate"));
        assertEquals(List.of(2L, 3L), ids(view));
        // With today's date the same row click focuses version 111, org 11's sourcevid.
        view.getModel().setValue("effectdate", new Date());
        view.rowClick(2L);
        assertEquals("111", node(view));
    }

    /** A tree of org versions; a node click lists its permitted org's positions (and children's with chkincludechild); a row click gives the org version on the search date. */
    @Test
    void historyOrgTree() {
        seed();
        version("haos_adminorg", 101, 10, "2020-01-01", "9999-12-31");
        version("haos_adminorg", 121, 12, "2020-01-01", "9999-12-31");
        // Only orgs 11 and 12 are permitted, so positions on org 10 never appear.
        grant("homs", "hbpm_positionhis", "47150e89000000ac", 11, 12);
        ListView view = listView("hbpm_positionhis", "hbpm_positionhis");
        PositionHisOrgTreeList plugin = tree(new PositionHisOrgTreeList(), view);
        plugin.afterBindData(HOST_EVENT);
        assertEquals("true", view.getPageCache().get("is_show_future_date"));
        // The root node is version 101 of org 10.
        assertEquals("101", node(view));
        // A click on version 111 lists only P2, since child orgs are left out by default.
        click(view, "111");
        assertEquals(List.of(2L), ids(view));
        // With chkincludechild set, a click on 101 lists 11's and 12's positions, but not P1,
        // whose org 10 is not permitted.
        view.getModel().setValue("chkincludechild", true);
        click(view, "101");
        assertEquals(List.of(2L, 3L), ids(view));
        // With no searchdate cached, a row click on P2 focuses version 111.
        view.rowClick(2L);
        assertEquals("111", node(view));
        // A 2019 search date precedes every version of org 11, and the focus stays on 111.
        view.getPageCache().put("searchdate", JSON.toJSONString(LocalDate.of(2019, 6, 1)));
        view.rowClick(2L);
        assertEquals("111", node(view));
        // On 2020-06-01 the version covering the date is 110.
        view.getPageCache().put("searchdate", JSON.toJSONString(LocalDate.of(2020, 6, 1)));
        view.rowClick(2L);
        assertEquals("110", node(view));
    }

    /**
     * The view opens on tab_pos before the plug-ins run. Each plug-in is bound, then goes through
     * preOpenForm, registerListener and beforeBindData; close() relies on PositionMobF7Plugin
     * being the view's first plug-in.
     */
    private static ListView mobileView(Object... params) {
        ListView view = listView("hbpm_positionhrf7", "hbpm_positionhrf7", params);
        tab(view).setCurrentTab("tab_pos");
        for (AbstractListPlugin plugin : List.of(new PositionMobF7Plugin(), new PositionMobListPlugin())) {
            bind(plugin, view).preOpenForm(new PreOpenFormEventArgs(view.getFormShowParameter()));
            plugin.registerListener(HOST_EVENT);
            plugin.beforeBindData(HOST_EVENT);
        }
        return view;
    }

    private static void mobileData() {
        orgs();
        // P3 (index 1) and P2 (index 2) share org 11, which sorts before org 10. P4 is deleted,
        // and S1 is the only standard position.
        position(1, "P1", "adminorg", 10L, "index", 1);
        position(2, "P2", "adminorg", 11L, "index", 2);
        position(3, "P3", "adminorg", 11L, "index", 1);
        position(4, "P4", "adminorg", 10L, "isdeleted", "1");
        position(5, "S1", "isstandardpos", "1", "adminorg", 10L);
    }

    /**
     * Replaces the selection with the given keys, runs the F7 plug-in's beforeClosed and returns
     * what the view got back; no keys give an empty list.
     */
    private static List<Object> close(ListView view, Object... primaryKeys) {
        view.getSelectedRows().clear();
        for (Object primaryKey : primaryKeys) {
            view.getSelectedRows().add(new ListSelectedRow(primaryKey));
        }
        ((PositionMobF7Plugin) view.getPlugins().get(0)).beforeClosed(new BeforeClosedEvent(view));
        return view.getReturnedData();
    }

    /** Actual view filtered by the chosen org, refresh on change; on close the selection returns as boids. */
    @Test
    void mobilePicker() {
        mobileData();
        // Opens in the actual view with the org search panel shown; returnType "boid" asks for the
        // business object id on close.
        ListView view = mobileView("queryDate", "1", "returnType", "boid");
        assertEquals("0", viewStdPos(view));
        assertEquals(Boolean.TRUE, view.getVisible("fpsearchadminorg"));
        view.getModel().setValue("adminorg", 11L);
        view.getPlugins().get(0).propertyChanged(propertyChange("hbpm_positionhrf7", "adminorg"));
        assertEquals(List.of("refresh"), view.getInvokedOperations());
        // Only org 11's positions are listed, ordered by index: P3 (1) before P2 (2).
        assertEquals(List.of(3L, 2L), ids(view));
        // Version 21 belongs to position 2, so closing with key 21 returns 2.
        version("hbpm_positionhr", 21, 2, "2020-01-01", "9999-12-31");
        assertEquals(2L, firstReturnedKey(close(view, 21L)));
    }

    /** Standard tab lists standard positions with no org name; actual tab lists undeleted ones by org sort code, index. */
    @Test
    void mobileList() {
        mobileData();
        ListView view = mobileView();
        view.getModel().setValue("adminorg", 11L);
        // Selecting tab_std switches to the standard view and hides the org search. The set
        // adminorg 11 does not filter it: only S1 is listed, with an empty org name.
        tab(view).select("tab_std");
        assertEquals("1", viewStdPos(view));
        assertHidden(view, "fpsearchadminorg");
        assertEquals(List.of(5L), ids(view));
        assertEquals("", view.getFormatValue(0, "adminorg.name"));
        tab(view).select("tab_pos");
        view.getModel().setValue("adminorg", null);
        // Back on tab_pos with no org, all undeleted actual positions are listed: org 11's P3 and
        // P2 by index, then org 10's P1. P4 and S1 are excluded.
        assertEquals(List.of(3L, 2L, 1L), ids(view));
        assertEquals("A", view.getFormatValue(2, "adminorg.name"));
        assertEquals(List.of("refresh", "refresh"), view.getInvokedOperations());
    }

    /** View choice (parameter, data kinds over the tab) and return keys: none selected, kept keys, sourcevid. */
    @Test
    void mobilePickerChoiceAndReturn() {
        position(2, "P2", "sourcevid", 21L);
        // P2 is created with sourcevid 21 before the view opens; showBasedata "2" lets the
        // existing data decide the view.
        ListView view = mobileView("showBasedata", "2", "queryDate", "0", "returnType", "id");
        position(3, "S1", "isstandardpos", "1");
        // The standard position is added after opening, and selecting tab_std still leaves the
        // view at "0" with the chooser hidden.
        tab(view).select("tab_std");
        assertEquals("0", viewStdPos(view));
        assertHidden(view, "poschooseflex");
        assertTrue(close(view).isEmpty());
        // With queryDate "0" and returnType "id", key 2 returns its sourcevid 21.
        assertEquals(21L, firstReturnedKey(close(view, 2L)));
        // The viewstdpos parameter true gives the standard view, and closing with actual position
        // 2 returns nothing.
        view = mobileView("viewstdpos", true, "queryDate", "0", "returnType", "boid");
        assertEquals("1", viewStdPos(view));
        assertHidden(view, "poschooseflex");
        assertTrue(close(view, 2L).isEmpty());
        // With viewstdpos false and no returnType, key 2 comes back unchanged.
        view = mobileView("viewstdpos", false);
        assertEquals("0", viewStdPos(view));
        assertEquals(2L, firstReturnedKey(close(view, 2L)));
    }
}
