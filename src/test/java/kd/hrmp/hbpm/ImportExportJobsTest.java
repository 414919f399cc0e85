/*
 * The import and export jobs, played as the host's import and export engines play them:
 * each test creates the real plug-in or validator, wraps JSON rows in the engine's bills and event
 * arguments, calls the hooks in the engine's order, and reads back the rows, the shared custom
 * params, the operation options, the row logs, the exported cells and the published messages.
 */
package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hrmp.hbpm.formplugin.web.impt.FuturePositionExportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.PositionHRExportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.PositionHRImportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.PositionReviseHRImportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.PositionRuleNumberImportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.StandardPositionHRImportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.validator.ParentAndChildSupportValidator;
import kd.hrmp.hbpm.formplugin.web.impt.validator.UpdateImportCannotUpdateFieldValidator;

/**
 * The tests extend HostTestBase, so each one starts with an empty store, no published messages and
 * no logs, with user 1 working in org 100.
 */
@SuppressWarnings("unchecked")
class ImportExportJobsTest extends HostTestBase {

    static final String POSITION = "hbpm_positionhr";
    static final String STANDARD_POSITION = "hbpm_stposition";
    /**
     * A JSON fragment naming an admin org by number, with "$imptattr" set to "number"; the org
     * lookups in beforeValidate read it, and positionObject resolves it against stored
     * "haos_adminorg" rows.
     */
    static final String ADMIN_ORG_JSON = "\"adminorg\":{\"number\":\"%s\",\"$imptattr\":\"number\"}";

    /**
     * Wraps the row JSON under the entity key, the way the engine hands rows to plug-ins. The pk
     * id is 900 + index and the start and end rows are index + 2, on sheet "S". So row 2 has pk
     * 902, which is what errorIds holds, and rows 0 and 2 log at rows 2 and 4.
     */
    static ImportBillData bill(String entity, int index, String operation, String json) {
        JSONObject data = new JSONObject();
        data.put(entity, JSON.parseObject(json));
        return new ImportBillData(data, entity, index, 900L + index, operation, "S", index + 2, index + 2);
    }

    /**
     * Builds a position row whose org and parent parts are left out when null. For example, (1,
     * "new", "N2", "A01", "N1") gives a number of N2, adminorg A01 and a parent
     * {"number":"N1","$imptattr":"number_1"}. An empty parent string still writes the parent key.
     */
    static ImportBillData bill(int index, String operation, String number, String org, String parent) {
        String json = "{\"number\":\"" + number + "\"" + (org == null ? "" : "," + String.format(ADMIN_ORG_JSON, org))
                + (parent == null ? "" : ",\"parent\":{\"number\":\"" + parent + "\",\"$imptattr\":\"number_1\"}") + "}";
        return bill(POSITION, index, operation, json);
    }

    /**
     * The inner JSON object of the main entity, which validators and plug-ins change in place; the
     * tests read it back afterwards.
     */
    static JSONObject data(ImportBillData bill) {
        return bill.getData().getJSONObject(bill.getMainEntityId());
    }

    static List<DynamicObject> select(String entity, QFilter... filters) {
        return MemoryStore.select(entity, filters, null);
    }

    /**
     * Turns a row into the object that the operation receives: its id is the row's pk, and index
     * stays null when the JSON has none. The admin org is looked up once per number through the
     * shared orgs cache, so every row must carry an adminorg. A parent is set only if the row
     * still has its parent key, and only from stored positions.
     */
    static DynamicObject positionObject(ImportBillData bill, Map<String, DynamicObject> orgs) {
        JSONObject json = data(bill);
        DynamicObject position = new DynamicObject(MetadataServiceHelper.getDataEntityType(POSITION));
        position.set("id", bill.getPkId());
        position.set("number", json.getString("number"));
        position.set("index", json.getInteger("index"));
        position.set("adminorg", orgs.computeIfAbsent(json.getJSONObject("adminorg").getString("number"),
                k -> select("haos_adminorg", new QFilter("number", "=", k)).get(0)));
        if (json.containsKey("parent")) {
            position.set("parent", select(POSITION, new QFilter("number", "=", json.getJSONObject("parent").getString("number"))).get(0));
        }
        return position;
    }

    /**
     * The operate-option map is mutable and holds one OperateOption for the position entity, where
     * beforeCallOperation writes errorIds. The params are the same map the validator filled, and
     * the last argument is the group "new".
     */
    static BeforeCallOperationEventArgs call(List<ImportBillData> rows, DynamicObject[] objects, ConcurrentHashMap<String, Object> params) {
        return new BeforeCallOperationEventArgs(rows, objects, new HashMap<>(Map.of(POSITION, new OperateOption())), params,
                new LinkedHashMap<>(Map.of("save", "save")), "new");
    }

    /**
     * Applies the filters collected by beforeLoadEntity to the store, to show which positions the
     * import would load.
     */
    static List<String> numbers(List<QFilter> filters) {
        return select(POSITION, filters.toArray(new QFilter[0])).stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /** No deleted rows loaded, the parent validator installed, orgs filled, new rows numbered and linked, an unknown parent in errorIds, messages sent. */
    @Test
    void positionImportJob() {
        // Two root orgs whose org fields differ (100 and 200), so the filled org id shows which
        // admin org a row used.
        org(10, "A01", 0, "org", 100L);
        org(20, "A02", 0, "org", 200L);
        // P01 is the live parent of row 0, and its index 30 is the base for numbering new rows in
        // A01.
        position(1, "P01", "adminorg", 10L, "index", 30);
        // PD is deleted, so the load filters skip it and, as a parent, it counts as not found.
        position(2, "PD", "adminorg", 10L, "isdeleted", "1");
        // Step length 5: the A01 rows get 30 + 5 = 35 and then 40, and the lone A02 row gets 0 + 5
        // = 5.
        add("hbpm_positionsortconfig", "steplength", 5);
        PositionHRImportPlugin plugin = new PositionHRImportPlugin();
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        plugin.beforeLoadEntity(load);
        // Only P01 passes, because PD is marked deleted.
        assertEquals(List.of("P01"), numbers(load.getCommonFilters()));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(params);
        // The plug-in registers its validators here and binds them to params, the map shared with
        // beforeCallOperation.
        plugin.beforeInitValidator(init);
        AfterInitContextArgs context = new AfterInitContextArgs();
        plugin.afterInitContext(context);
        // The org column of position rows is matched by id, which is why beforeValidate writes
        // ids.
        assertEquals(Map.of(POSITION, Map.of("org", "id")), context.getExtF7Imptattrs());
        assertTrue(context.isEnableSequenceInstore());
        // Three new rows: N1 under the stored P01, N2 under N1, which exists only in this file,
        // and N3 under the deleted PD.
        List<ImportBillData> rows = List.of(bill(0, "new", "N1", "A01", "P01"), bill(1, "new", "N2", "A01", "N1"),
                bill(2, "new", "N3", "A02", "PD"));
        AbstractValidateHandler validator = init.getValidators().get(ValidatorEnum.EXISTS_VALIDATOR);
        assertEquals(ValidatorOrderEnum.BEFORE, validator.setValidatorRole());
        validator.validate(rows, new ImportLog());
        // The validator maps row index to parent number for each new row whose parent is not a
        // live position: 1 to N1 and 2 to PD. It also stores the import attribute under
        // "parentImportAttr".
        assertEquals(Map.of(1, "N1", 2, "PD"), params.get(POSITION));
        assertEquals("number", params.get("parentImportAttr"));
        // The parent key is removed from rows 1 and 2, so only row 0 reaches the operation with a
        // parent.
        assertEquals(List.of(true, false, false), rows.stream().map(b -> data(b).containsKey("parent")).collect(Collectors.toList()));
        plugin.beforeValidate(new BeforeValidateEventArgs(rows));
        // The org comes from the admin org's org field, 100, written as a string id with
        // "$imptattr" set to "id".
        assertEquals(JSON.parseObject("{\"id\":\"100\",\"$imptattr\":\"id\"}"), data(rows.get(0)).getJSONObject("org"));
        assertEquals("200", data(rows.get(2)).getJSONObject("org").getString("id"));
        position(3, "P03");
        ImportBillData noOrg = bill(3, "update", "P03", null, null);
        plugin.beforeValidate(new BeforeValidateEventArgs(List.of(noOrg)));
        // An update row with no admin org takes its org from the stored P03; because P03 has no
        // org field, the id becomes "0".
        assertEquals("0", data(noOrg).getJSONObject("org").getString("id"));
        Map<String, DynamicObject> orgs = new HashMap<>();
        // One object per row, sharing a single org cache.
        DynamicObject[] objects = rows.stream().map(b -> positionObject(b, orgs)).toArray(DynamicObject[]::new);
        BeforeCallOperationEventArgs operation = call(rows, objects, params);
        // Parents are restored from params: row 1 finds N1 among this batch's objects, while PD is
        // found nowhere, so row 2's pk is reported.
        plugin.beforeCallOperation(operation);
        assertEquals("P01", objects[0].getDynamicObject("parent").getString("number"));
        // The same instance is used, not a copy loaded from the store.
        assertSame(objects[0], objects[1].getDynamicObject("parent"));
        assertNull(objects[2].getDynamicObject("parent"));
        assertEquals("[902]", operation.getOperateOptions().get(POSITION).getVariableValue("errorIds"));
        // Worked with steplength 5: 30 + 5 = 35 and 35 + 5 = 40 in A01, and 0 + 5 = 5 in A02,
        // where no live position exists.
        assertEquals(List.of(35, 40, 5), Arrays.stream(objects).map(o -> o.getInt("index")).collect(Collectors.toList()));
        // Entries for this batch are removed from the shared map once they are used.
        assertTrue(((Map<?, ?>) params.get(POSITION)).isEmpty());
        plugin.afterImportComplete(new AfterImportCompleteArgs());
        assertEquals("hbpm_position_change", MessagePublisher.getPublished().get(0).getKey());
    }

    /** The parent validator records only new rows whose parent is no current position in effect or pending, and takes their parent away. */
    @Test
    void parentValidatorRecordsOnlyNewRowsWithoutLiveParent() {
        // E0 and E2 are current positions that differ only in datastatus ("0" and "2"), and V1
        // exists only as a non-current version.
        position(1, "E0", "datastatus", "0");
        position(2, "E2", "datastatus", "2");
        version(POSITION, 3, 9, "2020-01-01", "2999-12-31", "number", "V1");
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        ParentAndChildSupportValidator validator = new ParentAndChildSupportValidator(params);
        // With no parent in any row, nothing is written, not even "parentImportAttr".
        validator.validate(List.of(bill(0, "new", "N0", null, null)), new ImportLog());
        assertTrue(params.isEmpty());
        // The cases are a parent with datastatus "0", one with datastatus "2", one that is only an
        // old version, an empty number, an update row with an unknown parent, and a new row with
        // no parent.
        List<ImportBillData> rows = List.of(bill(0, "new", "N0", null, "E0"), bill(1, "new", "N1", null, "E2"),
                bill(2, "new", "N2", null, "V1"), bill(3, "new", "N3", null, ""), bill(4, "update", "N4", null, "ZZ"),
                bill(5, "new", "N5", null, null));
        validator.validate(rows, new ImportLog());
        // Row 0 is left out because E0 counts as live, row 4 because it is an update, and row 5
        // because it has no parent; the empty number is still recorded.
        assertEquals(Map.of(1, "E2", 2, "V1", 3, ""), params.get(POSITION));
        // The parent key is taken away only from the recorded rows, so update rows keep even
        // unknown parents.
        assertEquals(List.of(true, false, false, false, true, false), rows.stream().map(b -> data(b).containsKey("parent")).collect(Collectors.toList()));
    }

    /** Set indexes and update rows stay, new rows follow the highest live index; a parent found nowhere goes into errorIds, other batches stay. */
    @Test
    void callOperationNumbersAndKeepsOtherBatches() {
        // The live P1 has index 20, the deleted P2 has 50, and a non-current version of P1 has 70,
        // all in A01.
        org(10, "A01", 0);
        position(1, "P1", "adminorg", 10L, "index", 20);
        position(2, "P2", "adminorg", 10L, "index", 50, "isdeleted", "1");
        version(POSITION, 3, 1, "2020-01-01", "2999-12-31", "adminorg", 10L, "index", 70);
        // Row 0 brings its own index 5, rows 1 and 2 are new with no index, and row 3 updates P1.
        List<ImportBillData> rows = List.of(bill(POSITION, 0, "new", "{\"number\":\"N0\",\"index\":5," + String.format(ADMIN_ORG_JSON, "A01") + "}"),
                bill(1, "new", "N1", "A01", null), bill(2, "new", "N2", "A01", null), bill(3, "update", "P1", "A01", null));
        Map<String, DynamicObject> orgs = new HashMap<>();
        DynamicObject[] objects = rows.stream().map(b -> positionObject(b, orgs)).toArray(DynamicObject[]::new);
        // The update row's object is given index 12, to show that update rows are not renumbered.
        objects[3].set("index", 12);
        BeforeCallOperationEventArgs operation = call(rows, objects, new ConcurrentHashMap<>());
        new PositionHRImportPlugin().beforeCallOperation(operation);
        // The given index 5 and the update's 12 stay, while the two blank new rows get 40 and then
        // 50, in file order.
        assertEquals(List.of(5, 40, 50, 12), Arrays.stream(objects).map(o -> o.getInt("index")).collect(Collectors.toList()));
        // No parent was recorded, so no errorIds variable is set.
        assertNull(operation.getOperateOptions().get(POSITION).getVariableValue("errorIds"));
        // Params as left by other batches: key 1 matches this batch's row index, and key 99 does
        // not.
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>(Map.of("parentImportAttr", "number",
                POSITION, new ConcurrentHashMap<>(Map.of(99, "X", 1, "Q"))));
        List<ImportBillData> one = List.of(bill(1, "new", "N1", "A01", null));
        operation = call(one, new DynamicObject[]{positionObject(one.get(0), orgs)}, params);
        new PositionHRImportPlugin().beforeCallOperation(operation);
        // Parent Q for row index 1 exists neither in the batch nor in the store, so that row's pk
        // 901 is reported.
        assertEquals("[901]", operation.getOperateOptions().get(POSITION).getVariableValue("errorIds"));
        // Only this batch's entry is removed, and the entry for row 99 stays for its own batch.
        assertEquals(Map.of(99, "X"), params.get(POSITION));
    }

    /** Org from the admin org number (an unknown one fills none), else from the first current position with the number, not an old version. */
    @Test
    void beforeValidateOrgLookups() {
        // A01 gives org 100, P01 gives org 300, P02 exists only as an old version with org 400,
        // and two current P03 rows have orgs 500 and 600.
        org(10, "A01", 0, "org", 100L);
        position(1, "P01", "org", 300L);
        version(POSITION, 5, 1, "2020-01-01", "2999-12-31", "number", "P02", "org", 400L);
        position(6, "P03", "org", 500L);
        position(7, "P03", "org", 600L);
        // Row 0 names an unknown admin org AX, rows 1, 2 and 4 have none, and row 3 has both admin
        // org A01 and the number of P01.
        List<ImportBillData> rows = List.of(bill(0, "new", "P01", "AX", null), bill(1, "new", "P01", null, null),
                bill(2, "new", "P02", null, null), bill(3, "new", "P01", "A01", null), bill(4, "new", "P03", null, null));
        new PositionHRImportPlugin().beforeValidate(new BeforeValidateEventArgs(rows));
        // An unknown admin org fills nothing and does not fall back to the position. The admin org
        // wins over the position (100, not 300). An old version is ignored, and with two P03 rows
        // the first, with id 6, gives 500.
        assertEquals(Arrays.asList(null, "300", null, "100", "500"), rows.stream()
                .map(b -> data(b).containsKey("org") ? data(b).getJSONObject("org").getString("id") : null).collect(Collectors.toList()));
    }

    /** Only standard positions loaded, org by id, filled from the admin org or a stored standard position's number, standard change messages sent. */
    @Test
    void standardPositionImportJob() {
        // A non-standard P01 and a standard S01 with org 300.
        org(10, "A01", 0, "org", 100L);
        position(1, "P01");
        position(3, "S01", "isstandardpos", "1", "org", 300L);
        StandardPositionHRImportPlugin plugin = new StandardPositionHRImportPlugin();
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        plugin.beforeLoadEntity(load);
        // Only rows with isstandardpos "1" pass the load filters.
        assertEquals(List.of("S01"), numbers(load.getCommonFilters()));
        AfterInitContextArgs context = new AfterInitContextArgs();
        plugin.afterInitContext(context);
        // The same org-by-id rule, keyed on the standard position entity.
        assertEquals(Map.of(STANDARD_POSITION, Map.of("org", "id")), context.getExtF7Imptattrs());
        // Row 0 has only an admin org, and row 1 is an update naming the stored S01.
        List<ImportBillData> rows = List.of(bill(STANDARD_POSITION, 0, "new", "{" + String.format(ADMIN_ORG_JSON, "A01") + "}"),
                bill(STANDARD_POSITION, 1, "update", "{\"number\":\"S01\"}"));
        plugin.beforeValidate(new BeforeValidateEventArgs(rows));
        assertEquals("100", data(rows.get(0)).getJSONObject("org").getString("id"));
        assertEquals("id", data(rows.get(1)).getJSONObject("org").getString("$imptattr"));
        // With no admin org, the org is taken from the stored standard position with that number.
        assertEquals("300", data(rows.get(1)).getJSONObject("org").getString("id"));
        plugin.afterImportComplete(new AfterImportCompleteArgs());
        assertEquals("hbpm_stposition_change", MessagePublisher.getPublished().get(0).getKey());
    }

    /** The revise start page, the AFTER validator logging each row with an entryentity, and reviseimportsave in the confirmchange group only. */
    @Test
    void reviseImportJob() {
        PositionReviseHRImportPlugin plugin = new PositionReviseHRImportPlugin();
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs();
        plugin.afterLoadStartPage(start);
        assertEquals("hbpm_positiondetailrevise", start.getFormId());
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(new ConcurrentHashMap<>());
        plugin.beforeInitValidator(init);
        // The revise validator sits in the custom slot and runs after the engine's own checks.
        AbstractValidateHandler validator = init.getValidators().get(ValidatorEnum.CUSTOM_VALIDATOR);
        assertEquals(ValidatorOrderEnum.AFTER, validator.setValidatorRole());
        ImportLog log = new ImportLog();
        // Row 0 has an empty entryentity, row 1 has none, and row 2 has one entry.
        validator.validate(List.of(bill(POSITION, 0, "new", "{\"entryentity\":[]}"), bill(POSITION, 1, "new", "{\"number\":\"N1\"}"),
                bill(POSITION, 2, "update", "{\"entryentity\":[{\"remark\":\"r\"}]}")), log);
        // Rows 0 and 2 are logged at index + 2, so a row is logged whenever the entryentity key is
        // present, even when it is empty.
        assertEquals(List.of(2, 4), log.getRowLogs().stream().map(ImportLog.RowLog::getStartIndex).collect(Collectors.toList()));
        assertEquals("S", log.getRowLogs().get(1).getSheetName());
        Map<String, String> operations = new LinkedHashMap<>();
        operations.put(POSITION, "save");
        operations.put("x", "submit");
        List<ImportBillData> rows = List.of(bill(POSITION, 0, "update", "{}"));
        // The operations map is changed in place, and only the position entity's entry is
        // rewritten, to reviseimportsave.
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(rows, new DynamicObject[0], Map.of(), null, operations, "confirmchange"));
        assertEquals(Map.of(POSITION, "reviseimportsave", "x", "submit"), operations);
        Map<String, String> other = new LinkedHashMap<>(Map.of(POSITION, "save"));
        // With any other group, the map stays as it was.
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(rows, new DynamicObject[0], Map.of(), null, other, "other"));
        assertEquals(Map.of(POSITION, "save"), other);
    }

    /**
     * Fresh maps on each call, so the plug-in's changes to one header never reach another.
     */
    static Map<String, Map<String, Object>> properties() {
        Map<String, Map<String, Object>> properties = new HashMap<>();
        properties.put("number", new HashMap<>(Map.of("MustInput", true)));
        properties.put("name", new HashMap<>(Map.of("MustInput", true)));
        return properties;
    }

    /**
     * Builds one header per entity with required number and name columns. It adds two more headers
     * for the position entity, one with no properties and one with only a name column, then
     * returns the number column's MustInput for each requested entity, in order.
     */
    static List<Object> mustInput(String... entities) {
        List<ExportHeaderWriterFormat> headers = new ArrayList<>();
        for (String entity : entities) {
            headers.add(new ExportHeaderWriterFormat(entity, properties()));
        }
        headers.add(new ExportHeaderWriterFormat(POSITION, null));
        headers.add(new ExportHeaderWriterFormat(POSITION, new HashMap<>(Map.of("name", new HashMap<>()))));
        new PositionRuleNumberImportPlugin().beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(headers));
        // The header without a number column is passed through unchanged.
        assertTrue(headers.get(headers.size() - 1).getProperties().get("name").isEmpty());
        return headers.subList(0, entities.length).stream().map(f -> f.getProperties().get("number").get("MustInput")).collect(Collectors.toList());
    }

    /** The number column is optional where the entity has a code rule for the org; without a rule or a number column the header stays. */
    @Test
    void ruleNumberImportJob() {
        // An enabled code rule for the position entity in org 100, the current org from
        // HostTestBase.
        add("bos_coderule", "bizobject", POSITION, "org", ORG, "enable", "1");
        // The position entity has the rule, so its number becomes optional; the standard position
        // has none, so its number stays required.
        assertEquals(List.of(false, true), mustInput(POSITION, STANDARD_POSITION));
    }

    /** The AFTER validator reads update rows and writes no log line. */
    @Test
    void updateImportValidatorJob() {
        UpdateImportCannotUpdateFieldValidator validator = new UpdateImportCannotUpdateFieldValidator();
        assertEquals(ValidatorOrderEnum.AFTER, validator.setValidatorRole());
        ImportLog log = new ImportLog();
        // One update row with an empty entryentity and one new row.
        List<ImportBillData> rows = List.of(bill(POSITION, 0, "update", "{\"entryentity\":[]}"), bill(POSITION, 1, "new", "{}"));
        validator.validate(rows, log);
        assertTrue(log.getRowLogs().isEmpty());
        // The row's JSON is left exactly as it was.
        assertEquals("{\"entryentity\":[]}", data(rows.get(0)).toJSONString());
    }

    /** An exported position gets one entry per current, enabled reporting relation, one without keeps its own; entryentity_id cells are blanked. */
    @Test
    void positionExportJob() {
        position(1, "P01");
        position(2, "P02");
        // P03 carries its own entry, which must survive the export.
        position(3, "P03", "entryentity", List.of(Map.of("remark", "own")));
        add("hbpm_reportingtype", "id", 7L, "number", "T1");
        // A relation whose role is position 1 and whose parent is position 2; it is current and
        // enabled, so it becomes P01's entry with type 7, target 2 and remark r.
        add("hbpm_reportingrelation", "role", 1L, "parent", 2L, "reportingtype", 7L, "remark", "r", "iscurrentversion", "1", "enable", "1");
        // The next two relations for P01 are either not current or not enabled, so neither adds an
        // entry.
        add("hbpm_reportingrelation", "role", 1L, "parent", 3L, "reportingtype", 7L, "iscurrentversion", "0", "enable", "1");
        add("hbpm_reportingrelation", "role", 1L, "parent", 3L, "reportingtype", 7L, "iscurrentversion", "1", "enable", "0");
        // Only P01 and P03 are exported; P02 appears only as a target.
        List<DynamicObject> list = List.of(MemoryStore.load(POSITION, 1L), MemoryStore.load(POSITION, 3L));
        PositionHRExportPlugin plugin = new PositionHRExportPlugin();
        plugin.afterQueryData(new AfterQueryDataEventArgs(list));
        List<DynamicObject> entries = list.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, entries.size());
        assertEquals(List.of(7L, 2L, "r"), List.of(entries.get(0).getLong("reporttype"), entries.get(0).getLong("targetpos"), entries.get(0).getString("remark")));
        // P03 is the role of no relation, so its own entry is kept.
        assertEquals(List.of("own"), list.get(1).getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("remark")).collect(Collectors.toList()));
        Map<Integer, Map<String, Object>> template = new HashMap<>();
        template.put(0, new HashMap<>(Map.of("key", "number", "val", "P01")));
        template.put(1, new HashMap<>(Map.of("key", "entryentity_id", "val", 55L)));
        // Each template cell is keyed by column, and an entryentity_id cell has its value replaced
        // by an empty string.
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(List.of(template), List.of(), List.of()));
        assertEquals(List.of("P01", ""), List.of(template.get(0).get("val"), template.get(1).get("val")));
    }

    /**
     * Each row is ["P", code], and the plug-in rewrites the rows in place, matching columns by the
     * captions' keys.
     */
    static List<List<Object>> write(List<KeyValue> captions, Object... codes) {
        List<List<Object>> rows = new ArrayList<>();
        for (Object code : codes) {
            rows.add(new ArrayList<>(Arrays.asList("P", code)));
        }
        new FuturePositionExportPlugin().beforeWriteData(new BeforeWriteDataEventArgs(List.of(), captions, rows));
        return rows;
    }

    /** Effect status codes 0 to 3 (also as a char) become four captions, any other the caption of 0; without the column rows are untouched. */
    @Test
    void futurePositionExportJob() {
        // Codes "0" to "3", a char '1', an unknown "9" and null.
        List<List<Object>> rows = write(List.of(new KeyValue("number", "N"), new KeyValue("effectstatus", "S")),
                "0", "1", "2", "3", '1', "9", null);
        List<Object> values = rows.stream().map(r -> r.get(1)).collect(Collectors.toList());
        // The four string codes give four different captions.
        assertEquals(4, new HashSet<>(values.subList(0, 4)).size());
        assertFalse(values.contains("1") || values.contains("9") || values.contains(null));
        // The char '1' gives the same caption as "1", while "9" and null give the caption of "0".
        assertEquals(List.of(values.get(1), values.get(0), values.get(0)), values.subList(4, 7));
        // Other columns are never touched.
        assertTrue(rows.stream().allMatch(r -> "P".equals(r.get(0))));
        // Without an effectstatus caption, the code "2" stays as it is.
        assertEquals(List.of(List.of("P", "2")), write(List.of(new KeyValue("number", "N")), "2"));
    }
}
