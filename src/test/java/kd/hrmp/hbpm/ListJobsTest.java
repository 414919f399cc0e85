/*
 * The list jobs, played as the host plays them: each test seeds the in-memory store, opens
 * a list view with the job's plug-in bound and its custom params set, loads pages, clicks links and
 * fires the plug-in's hooks, then checks the rows, the displayed values and the forms it opened.
 */
package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionFutureLogEntryRepository;
import kd.hrmp.hbpm.formplugin.web.position.BasePositionBuListPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionChangeDetailListPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionFutureListPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionHistList;
import kd.hrmp.hbpm.formplugin.web.position.PositionReviseLogList;
import kd.hrmp.hbpm.formplugin.web.position.PositionTreeTabPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionUnderJobListPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionUnderOrgListPlugin;
import kd.hrmp.hbpm.formplugin.web.position.SubPositionList;

/**
 * Each test seeds its rows through the base-class helpers, then drives one list or form plug-in
 * through the hooks the host would call. It asserts only on what the view reports afterwards:
 * loaded rows, formatted values, shown forms, notifications, page cache and invoked operations.
 */
class ListJobsTest extends HostTestBase {

    /**
     * Permission item passed to every grant call in this class, so the org checks the plug-ins run
     * see the orgs granted here.
     */
    private static final String PERMISSION_ITEM = "47150e89000000ac";

    /** A list of the entity with the plug-in bound. */
    private static ListView listView(String entity, AbstractListPlugin plugin, Object... params) {
        // Delegates to the overload with the entity given for both the form and the entity, and
        // params as custom-param pairs. Binding afterwards attaches the plug-in, so page loads and
        // link clicks reach its hooks.
        ListView view = listView(entity, entity, params);
        bind(plugin, view);
        return view;
    }

    /** A position version valid from bsed on, actual (not standard). */
    private static DynamicObject positionVersion(long id, long boid, String bsed, Object... nameValues) {
        // The end date 2999-12-31 keeps the version valid on every search date these tests use,
        // and isstandardpos "0" marks it actual. Tests that need a closed range call version
        // directly.
        DynamicObject row = version("hbpm_positionhr", id, boid, bsed, "2999-12-31", "isstandardpos", "0");
        // nameValues are read as field/value pairs, so the array must have even length. A pair may
        // override a default set above, for example "isstandardpos", "1" for row 41 in
        // positionsUnderOrg.
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        // Saved only after all pairs are applied, so the stored row already carries the overrides.
        return MemoryStore.save(row);
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Keeps page order, so assertions on these lists also check the plug-in's sort order.
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    private static List<Long> orgsPassing(List<QFilter> filters) {
        // Turns a filter list a plug-in produced into the admin org ids it lets through, by
        // running the filters against the org table.
        return ids(MemoryStore.select("haos_adminorg", filters.toArray(new QFilter[0]), null));
    }

    /** Asserts that the last shown form is the position view of positionId at that date. */
    private static BillShowParameter opened(FormView view, long positionId, String date) {
        // Only the last shown form is checked, so earlier opens in the same test do not matter.
        List<FormShowParameter> shown = view.getShownForms();
        // The cast throws if the last form is not a bill form, which fails the test as surely as a
        // wrong id would.
        BillShowParameter last = (BillShowParameter) shown.get(shown.size() - 1);
        assertEquals("hbpm_positionhr", last.getFormId());
        assertEquals(positionId, last.getPkId());
        assertEquals(OperationStatus.VIEW, last.getStatus());
        // A null date asserts that the historyDate param is absent; an empty string asserts that
        // it is present and empty.
        assertEquals(date, last.getCustomParam("historyDate"));
        // Returned so callers can check further params, such as showrelateinfo.
        return last;
    }

    private static SetFilterEvent columnFilter(String entity, String field) {
        // The column is bound to the entity's metadata so nested field paths resolve. The empty
        // list collects the custom filters the plug-in adds.
        return new SetFilterEvent(new FilterColumn(MetadataServiceHelper.getDataEntityType(entity), field), new ArrayList<>());
    }

    /** A user limited to some orgs gets lookups and filters limited to them */
    @Test
    void buListFiltersByPermittedOrgs() {
        // Two orgs, but the grant under the default homs app covers only org 100, so org 200 must
        // never pass.
        org(100, "A", 0);
        org(200, "B", 0);
        grant("homs", "hbpm_positionhr", PERMISSION_ITEM, 100);
        ListView view = listView("hbpm_positionhr", "hbpm_positionhr");
        BasePositionBuListPlugin plugin = bind(new BasePositionBuListPlugin(), view);
        FilterColumn orgName = new FilterColumn(null, "org.name");
        // The org.name default is preset so the two init calls below can show when the plug-in
        // clears it.
        orgName.setDefaultValue("9");
        plugin.filterContainerInit(new FilterContainerInitArgs(List.of(orgName)));
        // The first init on this view clears the default to an empty string.
        assertEquals("", orgName.getDefaultValue());
        orgName.setDefaultValue("9");
        plugin.filterContainerInit(new FilterContainerInitArgs(List.of(orgName)));
        // A second init on the same view leaves the default alone, so the clearing happens once
        // per view.
        assertEquals("9", orgName.getDefaultValue());
        SetFilterEvent event = columnFilter("hbpm_positionhr", "adminorg.name");
        plugin.filterColumnSetFilter(event);
        assertEquals(List.of(100L), orgsPassing(event.getCustomQFilters()));
        // The page cache records which fields received org filters, under the key
        // hisCustomQFilters.
        assertTrue(view.getPageCache().get("hisCustomQFilters").contains("adminorg.name"));
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent("adminorg.name", "haos_adminorg");
        // The F7 lookup on admin orgs is limited the same way as the column filter.
        plugin.filterContainerBeforeF7Select(f7);
        assertEquals(List.of(100L), orgsPassing(f7.getCustomQFilters()));
    }

    /** All-org users and unlisted fields get no filter; nested fields; the cached result comes back as Longs */
    @Test
    void buListRules() {
        org(100, "A", 0);
        org(200, "B", 0);
        // Under homs the grant lists no orgs; under hrpm it lists org 200. Which one applies
        // depends on the app id set on the view.
        grant("homs", "hbpm_reviselog", PERMISSION_ITEM);
        grant("hrpm", "hbpm_reviselog", PERMISSION_ITEM, 200);
        SetFilterEvent event = columnFilter("hbpm_reviselog", "positionbo.adminorg.name");
        bind(new BasePositionBuListPlugin(), listView("hbpm_reviselog", "hbpm_reviselog")).filterColumnSetFilter(event);
        // With the homs grant the test expects no custom filter at all, rather than one that
        // matches nothing.
        assertTrue(event.getCustomQFilters().isEmpty());
        ListView view = listView("hbpm_reviselog", "hbpm_reviselog");
        // Switching the app id to hrpm makes the org-200 grant the one that applies.
        view.getFormShowParameter().setAppId("hrpm");
        BasePositionBuListPlugin plugin = bind(new BasePositionBuListPlugin(), view);
        event = columnFilter("hbpm_reviselog", "positionbo.adminorg.name");
        plugin.filterColumnSetFilter(event);
        // A nested path ending in adminorg.name is filtered just like a direct one.
        assertEquals(List.of(200L), orgsPassing(event.getCustomQFilters()));
        event = columnFilter("hbpm_reviselog", "creator.name");
        plugin.filterColumnSetFilter(event);
        // creator.name is not an org field, so it gets no filter.
        assertTrue(event.getCustomQFilters().isEmpty());
        // Position 1 sits in the permitted org 200 and position 2 in org 100. The parent lookup
        // below should therefore pass only position 1.
        position(1, "P1", "adminorg", 200);
        position(2, "P2", "adminorg", 100);
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent("parent.name", "hbpm_positionhr");
        plugin.filterContainerBeforeF7Select(f7);
        assertEquals(List.of(1L), ids(MemoryStore.select("hbpm_positionhr", f7.getCustomQFilters().toArray(new QFilter[0]), null)));
        // The store is emptied before a fresh plug-in is bound to the same view. The permitted
        // orgs can then only come from what the view cached, and they must come back as Long
        // values.
        MemoryStore.clear();
        assertEquals(List.of(200L), bind(new BasePositionBuListPlugin(), view).getPermOrgResult().getHasPermOrgs());
    }

    /** Change details listed by org, position, newest first, with display values; a link opens the version at the change date */
    @Test
    void changeDetailList() {
        org(50, "O50", 0);
        org(100, "O100", 0);
        position(10, "P10", "adminorg", 100);
        position(20, "P20", "adminorg", 50);
        positionVersion(11, 10, "2024-01-01");
        // Event 900 belongs to position 10. Its entry 901 falls on 2024-03-01, points at version
        // 11 and carries one adminorg change from 50 to 100; entry 903 falls outside the searched
        // range.
        add("hbpm_poschangeevent", "id", 900L, "position", 10L, "evententry", List.of(
                Map.of("id", 901L, "changedate", "2024-03-01", "operatetime", "2024-03-01 10:00:00", "hisposition", 11L,
                        "detailentry", List.of(Map.of("id", 902L, "propkey", "adminorg", "beforevalue", "50", "aftervalue", "100"))),
                Map.of("id", 903L, "changedate", "2024-03-02", "operatetime", "2024-03-02 10:00:00")));
        // Events for position 20: entry 911 on 2024-02-05 is inside the range, while entry 921 in
        // 2023 is outside it, so event 920 must drop out.
        add("hbpm_poschangeevent", "id", 910L, "position", 20L, "evententry",
                List.of(Map.of("id", 911L, "changedate", "2024-02-05", "operatetime", "2024-02-05 10:00:00")));
        add("hbpm_poschangeevent", "id", 920L, "position", 20L, "evententry",
                List.of(Map.of("id", 921L, "changedate", "2023-01-01", "operatetime", "2023-01-01 10:00:00")));
        ListView view = listView("hbpm_poschangeevent", new PositionChangeDetailListPlugin());
        // Panel filters combine a number condition with a change-date range from 2024-02-01 to
        // 2024-03-01 on searchchangedate.
        view.getPanelFilters().add(new QFilter("number", "!=", "x").and(new QFilter("searchchangedate", ">=", date("2024-02-01")))
                .and(new QFilter("searchchangedate", "<=", date("2024-03-01"))));
        // Event 910 (position 20, org 50) comes before event 900 (position 10, org 100). Event 900
        // stays because entry 901 matches, even though entry 903 does not.
        assertEquals(List.of(910L, 900L), ids(view.loadPage(0, 0)));
        // Row 1 is event 900: the raw org ids 50 and 100 in the detail entry are shown as org
        // names.
        assertEquals("O50", view.getFormatValue(1, "evententry.detailentry.beforevalue"));
        assertEquals("O100", view.getFormatValue(1, "evententry.detailentry.aftervalue"));
        // The propkey adminorg is shown as the field's caption.
        assertEquals("Admin organization", view.getFormatValue(1, "evententry.detailentry.propkey"));
        // The click is cancelled because the plug-in opens the form itself: version 11 from
        // hisposition, at the entry's change date.
        assertTrue(view.hyperLinkClick(900L, 901L).isCancel());
        opened(view, 11L, "2024-03-01");
    }

    /** An unknown field shows no name; the link falls back to the target position, else data deleted */
    @Test
    void changeDetailFallbacks() {
        // Position 10 has no version rows, so any link has to fall back to the position itself.
        position(10, "P10");
        // Entry 901 has only a targetposition and an unknown propkey. Entry 902 has neither a
        // hisposition nor a target.
        add("hbpm_poschangeevent", "id", 900L, "position", 10L, "evententry", List.of(
                Map.of("id", 901L, "changedate", "2024-03-02", "targetposition", 10L,
                        "detailentry", List.of(Map.of("propkey", "foo"))),
                Map.of("id", 902L, "changedate", "2024-03-03")));
        ListView view = listView("hbpm_poschangeevent", new PositionChangeDetailListPlugin());
        view.loadPage(0, 0);
        // An unknown propkey formats to an empty string.
        assertEquals("", view.getFormatValue(0, "evententry.detailentry.propkey"));
        view.hyperLinkClick(900L, 901L);
        // With no hisposition, the link opens targetposition 10 at the entry's change date.
        opened(view, 10L, "2024-03-02");
        // Entry 902 has nothing to open and entry 999 does not exist. Each click is expected to
        // raise one error notification and open nothing.
        view.hyperLinkClick(900L, 902L);
        view.hyperLinkClick(900L, 999L);
        assertEquals(2, view.getNotifications().stream().filter(n -> n.startsWith("error: ")).count());
        assertEquals(1, view.getShownForms().size());
    }

    /** Versions valid on the search date with first bsed, org and job of that date; one refresh; link at that date */
    @Test
    void positionHistoryList() {
        org(100, "O100", 0);
        // Version 103 also covers the search date, but its datastatus is -1. The expected name Old
        // shows it is skipped in favour of version 101.
        version("haos_adminorg", 103, 100, "2023-01-01", "2023-12-31", "name", "Discarded", "datastatus", "-1");
        version("haos_adminorg", 101, 100, "2020-01-01", "2023-12-31", "name", "Old");
        version("haos_adminorg", 102, 100, "2024-01-01", "2999-12-31", "name", "New");
        // The job's own record is named J, but the list must show J1, the job version valid on the
        // search date.
        add("hbjm_jobhr", "id", 70L, "boid", 70L, "name", "J", "iscurrentversion", "1");
        version("hbjm_jobhr", 71, 70, "2020-01-01", "2999-12-31", "name", "J1");
        position(10, "P10", "firstbsed", "2020-01-01");
        // Version 11 covers 2023-06-01 and version 12 starts in 2024, so only 11 may appear for
        // that search date.
        version("hbpm_positionhr", 11, 10, "2020-01-01", "2023-12-31", "adminorg", 100, "job", 70);
        positionVersion(12, 10, "2024-01-01", "adminorg", 100, "job", 70);
        // The history list form is hbpm_positionhis, while the rows are read from the
        // hbpm_positionhr entity.
        ListView view = listView("hbpm_positionhis", "hbpm_positionhr");
        PositionHistList plugin = bind(new PositionHistList(), view);
        // The search date is stored in the page cache as a JSON-serialized date.
        view.getPageCache().put("searchdate", JSON.toJSONString(date("2023-06-01")));
        plugin.beforeBindData(new EventObject(view));
        // A second beforeBindData must not trigger a second refresh.
        plugin.beforeBindData(new EventObject(view));
        assertEquals(List.of("refresh"), view.getInvokedOperations());
        List<DynamicObject> rows = view.loadPage(0, 0);
        assertEquals(List.of(11L), ids(rows));
        // The list columns are exactly the history entity's column keys, in the same order.
        assertEquals(MetadataServiceHelper.getDataEntityType("hbpm_positionhis").getColumns(),
                view.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()));
        // firstbsed comes from position 10 itself, not from the version row.
        assertEquals(date("2020-01-01"), view.getFormatValue(0, "firstbsed"));
        assertEquals("Old", view.getFormatValue(0, "adminorg.name"));
        assertEquals("J1", view.getFormatValue(0, "job.name"));
        assertTrue(view.hyperLinkClick(11L, null).isCancel());
        assertEquals("1", opened(view, 11L, "2023-06-01").getCustomParam("showrelateinfo"));
        // Without a cached search date, the list shows the versions valid today: version 12, with
        // org version 102 named New.
        view.getPageCache().remove("searchdate");
        assertEquals(List.of(12L), ids(view.loadPage(0, 0)));
        assertEquals("New", view.getFormatValue(0, "adminorg.name"));
    }

    /** Enabled actual positions of the job; link opens the position */
    @Test
    void positionsUnderJob() {
        // Only row 10 qualifies: row 20 is disabled, row 30 is a standard position and row 40
        // belongs to job 71.
        position(10, "P10", "job", 70);
        position(20, "P20", "job", 70, "enable", "0");
        position(30, "P30", "job", 70, "isstandardpos", "1");
        position(40, "P40", "job", 71);
        // The job id arrives as a string custom param.
        ListView view = listView("hbpm_positionhr", new PositionUnderJobListPlugin(), "currentObjectPKId", "70");
        assertEquals(List.of(10L), ids(view.loadPage(0, 0)));
        assertTrue(view.hyperLinkClick(10L, null).isCancel());
        // The link opens the position with no history date and no custom params at all.
        assertTrue(opened(view, 10L, null).getCustomParams().isEmpty());
        // Once the custom params are cleared, the job condition disappears, so row 40 comes in.
        // Rows 20 and 30 stay out, which shows the enable and standard-position conditions still
        // apply.
        view.getFormShowParameter().getCustomParams().clear();
        assertEquals(List.of(10L, 40L), ids(view.loadPage(0, 0)));
    }

    /** Versions of the org's positions at the search date, ordered, with org and parent of that date */
    @Test
    void positionsUnderOrg() {
        org(100, "O100", 0);
        version("haos_adminorg", 101, 100, "2020-01-01", "2999-12-31", "name", "V100");
        // Version 11 is a leader with index 1; version 21 has index 2 and parent 10; version 31
        // has index 1 and is disabled.
        positionVersion(11, 10, "2020-01-01", "number", "A", "adminorg", 100, "isleader", true, "index", 1);
        positionVersion(21, 20, "2020-01-01", "number", "B", "adminorg", 100, "index", 2, "parent", 10);
        positionVersion(31, 30, "2020-01-01", "number", "C", "adminorg", 100, "index", 1, "enable", "0");
        // Rows 41 (standard), 51 (other org) and 61 (starts after 2023-06-01) must all drop out.
        positionVersion(41, 40, "2020-01-01", "adminorg", 100, "isstandardpos", "1");
        positionVersion(51, 50, "2020-01-01", "adminorg", 200);
        positionVersion(61, 60, "2024-01-01", "adminorg", 100);
        PositionUnderOrgListPlugin plugin = new PositionUnderOrgListPlugin();
        ListView view = listView("hbpm_positionhr", plugin, "currentObjectPKId", "100", "customvariables", Map.of("searchdate", "2023-06-01"));
        FilterColumn enable = new FilterColumn(null, "enable");
        // The enable column gets a default of "1" here.
        plugin.filterContainerInit(new FilterContainerInitArgs(List.of(enable)));
        assertEquals("1", enable.getDefaultValue());
        // The disabled row 31 is still listed, because the filter default is not applied to this
        // load. The rows come back as 31, 21, 11.
        assertEquals(List.of(31L, 21L, 11L), ids(view.loadPage(0, 0)));
        // Only the first two list columns are fixed.
        assertEquals(List.of(true, true, false), view.getListColumns().stream().map(c -> ((ListColumn) c).isFixed()).limit(3)
                .collect(Collectors.toList()));
        // The org name comes from org version 101, the one valid on the search date.
        assertEquals("V100", view.getFormatValue(0, "adminorg.name"));
        // Row 21 stores parent boid 10, but the page data shows 11, the version of position 10
        // valid on the date.
        assertEquals(11L, view.getPageData().get(1).getLong("parent.id"));
        view.hyperLinkClick(21L, null);
        opened(view, 21L, "2023-06-01");
    }

    /** A date that makes no filter shows current rows as stored, and the link opens with no date */
    @Test
    void positionsUnderOrgWithoutDate() {
        org(100, "O100", 0);
        version("haos_adminorg", 101, 100, "2020-01-01", "2999-12-31", "name", "V100");
        position(10, "P10", "adminorg", 100);
        positionVersion(11, 10, "2024-01-01", "adminorg", 100);
        // An unparsable search date and no org id are both given, so the list falls back to no
        // date filter.
        ListView view = listView("hbpm_positionhr", new PositionUnderOrgListPlugin(), "customvariables", Map.of("searchdate", "bad"));
        // Only the stored position row 10 is listed. Version 11 is not, even though it is stored
        // in the same entity with the same org.
        assertEquals(List.of(10L), ids(view.loadPage(0, 0)));
        // The org name is the stored org row's name O100, not the version name V100.
        assertEquals("O100", view.getFormatValue(0, "adminorg.name"));
        view.hyperLinkClick(10L, null);
        opened(view, 10L, null);
    }

    /** Enabled children of the current position valid on the date, by org; link with an empty history date */
    @Test
    void childPositions() {
        org(100, "O100", 0);
        org(200, "O200", 0);
        version("haos_adminorg", 201, 200, "2020-01-01", "2999-12-31", "name", "V200");
        position(10, "P10");
        // currentObjectPKId below is version 11, and children are matched on its boid 10.
        positionVersion(11, 10, "2020-01-01");
        // Children of position 10 are 21 (org 200), 31 (org 100), 41 (disabled) and 51 (starts in
        // 2024). Row 61 is a child of 20.
        positionVersion(21, 20, "2020-01-01", "parent", 10, "adminorg", 200);
        positionVersion(31, 30, "2020-01-01", "parent", 10, "adminorg", 100);
        positionVersion(41, 40, "2020-01-01", "parent", 10, "enable", "0");
        positionVersion(51, 50, "2024-01-01", "parent", 10);
        positionVersion(61, 60, "2020-01-01", "parent", 20);
        ListView view = listView("hbpm_positionhr", new SubPositionList(), "currentObjectPKId", 11L,
                "customvariables", Map.of("searchdate", "2023-06-01"));
        // Only 31 and 21 qualify, ordered by org: 100 before 200.
        assertEquals(List.of(31L, 21L), ids(view.loadPage(0, 0)));
        // The org name comes from org version 201, the one valid on the search date.
        assertEquals("V200", view.getFormatValue(1, "adminorg.name"));
        assertTrue(view.hyperLinkClick(21L, null).isCancel());
        // Unlike the other lists, the link passes an empty history date rather than none.
        opened(view, 21L, "");
        // An id with no matching version yields an empty page rather than an error.
        view.getFormShowParameter().setCustomParam("currentObjectPKId", 99L);
        assertTrue(view.loadPage(0, 0).isEmpty());
    }

    /** Pending versions with their failed log entries; log filters, alone and together; refresh after retry/revoke; closing closes the parent */
    @Test
    void pendingVersionList() {
        position(10, "P10");
        // Versions 11 and 12 are pending (datastatus "0"). Version 13 is effective and version 14
        // is deleted, so neither of those should be listed.
        positionVersion(11, 10, "2030-01-01", "datastatus", "0");
        positionVersion(12, 10, "2031-01-01", "datastatus", "0");
        version("hbpm_positionhr", 13, 10, "2020-01-01", "2029-12-31");
        positionVersion(14, 10, "2030-01-01", "datastatus", "0", "isdeleted", "1");
        // Only the log entry with status "2" counts as a failure. Version 12's entry, with status
        // "1" and message "ok", must not show as a fail reason.
        add("haos_positionlogentry", "entryafterversion", 11L, "entrydatastatus", "2", "errormsg", "boom");
        add("haos_positionlogentry", "entryafterversion", 12L, "entrydatastatus", "1", "errormsg", "ok");
        ListView view = listView("hbpm_position_future", new PositionFutureListPlugin());
        assertEquals(List.of(11L, 12L), ids(view.loadPage(0, 0)));
        // Columns whose keys start with modif are removed from the list.
        assertFalse(view.getListColumns().stream().anyMatch(c -> c.getListFieldKey().startsWith("modif")));
        assertEquals("boom", view.getFormatValue(0, "failreason"));
        assertEquals("", view.getFormatValue(1, "failreason"));
        // The two versions' statuses differ because only version 11 has a failed entry.
        assertNotEquals(view.getFormatValue(0, "effectstatus"), view.getFormatValue(1, "effectstatus"));
        assertNotNull(view.getFormatValue(1, "effectstatus"));
        view.getPanelFilters().add(new QFilter("effectstatus", "=", "2"));
        assertEquals(List.of(11L), ids(view.loadPage(0, 0)));
        // The second filter is combined with the first rather than replacing it. Version 11's
        // reason is boom and version 12 fails the status filter, so no row is left.
        view.getPanelFilters().add(new QFilter("failreason", "like", "ok"));
        assertTrue(view.loadPage(0, 0).isEmpty());
        PositionFutureListPlugin plugin = (PositionFutureListPlugin) view.getPlugins().get(0);
        // A successful retry, a failed revoke, a retry with no result and a save.
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("retry"), new OperationResult(true, List.of(11L))));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("revoke"), new OperationResult(false, List.of())));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("retry")));
        plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate("save")));
        // Across those four calls, two refreshes and no other operation are recorded.
        assertEquals(List.of("refresh"), view.getInvokedOperations());
        assertEquals(2, view.getRefreshCount());
        FormView parent = new FormView("hbpm_positionhr");
        view.setParentView(parent);
        // Closing the list closes its parent view and records that parent as a form action.
        plugin.beforeClosed(new BeforeClosedEvent(view));
        assertEquals(List.of("close"), parent.getInvokedOperations());
        assertEquals(List.of(parent), view.getFormActions());
    }

    /** Failure-reason and list-valued status filters join the log; a version failed twice keeps one entry */
    @Test
    void pendingVersionFilters() {
        positionVersion(11, 10, "2030-01-01", "datastatus", "0");
        positionVersion(12, 10, "2031-01-01", "datastatus", "0");
        // Version 12 failed twice. The filter and the display must still give a single row,
        // carrying the matching entry's message.
        add("haos_positionlogentry", "entryafterversion", 12L, "entrydatastatus", "2", "errormsg", "first");
        add("haos_positionlogentry", "entryafterversion", 12L, "entrydatastatus", "2", "errormsg", "second");
        ListView view = listView("hbpm_position_future", new PositionFutureListPlugin());
        view.getPanelFilters().add(new QFilter("failreason", "like", "%sec%"));
        assertEquals(List.of(12L), ids(view.loadPage(0, 0)));
        assertEquals("second", view.getFormatValue(0, "failreason"));
        // The list-valued "in" filter replaces the reason filter. Version 11 has no log entry and
        // version 12 has status 2, so neither matches 1 or 3.
        view.getPanelFilters().set(0, new QFilter("effectstatus", "in", List.of("1", "3")));
        assertTrue(view.loadPage(0, 0).isEmpty());
        // A version with no log entry yields an empty array, not null.
        assertEquals(0, PositionFutureLogEntryRepository.getInstance().queryFailData(List.of(11L)).length);
        ((PositionFutureListPlugin) view.getPlugins().get(0)).beforeClosed(new BeforeClosedEvent(view));
        // With no parent view set, closing records no form action.
        assertTrue(view.getFormActions().isEmpty());
    }

    /** The position's revise logs with the validity of each log's new version; detail opens the focused log */
    @Test
    void reviseLogList() {
        // Version 12 has no end date, so its range is expected to print as the literal text null.
        version("hbpm_positionhr", 11, 10, "2023-01-01", "2023-12-31");
        version("hbpm_positionhr", 12, 10, "2024-01-01", null);
        // Log 500 has two entries, and its validity comes from the first one's reviseafter,
        // version 11. Log 502 has no entries, and log 503 belongs to position 20.
        add("hbpm_reviselog", "id", 500L, "positionbo", 10L, "entryentity", List.of(Map.of("reviseafter", 11L), Map.of("reviseafter", 12L)));
        add("hbpm_reviselog", "id", 501L, "positionbo", 10L, "entryentity", List.of(Map.of("reviseafter", 12L)));
        add("hbpm_reviselog", "id", 502L, "positionbo", 10L);
        add("hbpm_reviselog", "id", 503L, "positionbo", 20L, "entryentity", List.of(Map.of("reviseafter", 11L)));
        // The position filter arrives as a list of ids.
        ListView view = listView("hbpm_reviselog", new PositionReviseLogList(), "position", List.of(10L));
        assertEquals(List.of(500L, 501L, 502L), ids(view.loadPage(0, 0)));
        assertEquals("2023-01-01 ~ 2023-12-31", view.getFormatValue(0, "versiondate"));
        assertEquals("2024-01-01 ~ null", view.getFormatValue(1, "versiondate"));
        // A log with no entries has no version date at all.
        assertNull(view.getFormatValue(2, "versiondate"));
        view.setFocusRowPkId(501L);
        // The operation key names the detail action. The form it opens is read from the focused
        // row, 501.
        view.getPlugins().get(0).beforeDoOperation(new BeforeDoOperationEventArgs(new FormOperate("viewdetail_donothing")));
        FormShowParameter detail = view.getShownForms().get(0);
        assertEquals("hbpm_reviselogdetail", detail.getFormId());
        assertEquals(ShowType.Modal, detail.getOpenStyle().getShowType());
        assertEquals(501L, detail.getCustomParam("reviseLogId"));
        // Without the position param, all four logs are listed, including 503.
        view.getFormShowParameter().getCustomParams().clear();
        assertEquals(4, view.loadPage(0, 0).size());
    }

    /** The pending tab is hidden without view permission on pending versions, and the answer is cached */
    @Test
    void pendingTabPermission() {
        FormView view = new FormView("hbpm_positionhr");
        PositionTreeTabPlugin plugin = bind(new PositionTreeTabPlugin(), view);
        // With no grant, the pending tab is hidden.
        plugin.beforeBindData(new EventObject(view));
        assertEquals(Boolean.FALSE, view.getVisible("tobeeffecttabpage"));
        grant("homs", "hbpm_position_future", "view");
        // The tab is made visible again so the next call has to hide it actively. It still does,
        // because the first answer is reused for this view despite the new grant.
        view.setVisible(true, "tobeeffecttabpage");
        plugin.beforeBindData(new EventObject(view));
        assertEquals(Boolean.FALSE, view.getVisible("tobeeffecttabpage"));
        FormView other = new FormView("hbpm_positionhr");
        // A new view sees the grant and leaves the tab untouched, so its visibility stays null.
        bind(new PositionTreeTabPlugin(), other).beforeBindData(new EventObject(other));
        assertNull(other.getVisible("tobeeffecttabpage"));
        FormView app = new FormView("hbpm_positionhr");
        // The grant was made under homs, so checking rights under hrpm finds no permission and
        // hides the tab.
        app.getFormShowParameter().setCheckRightAppId("hrpm");
        bind(new PositionTreeTabPlugin(), app).beforeBindData(new EventObject(app));
        assertEquals(Boolean.FALSE, app.getVisible("tobeeffecttabpage"));
    }
}
