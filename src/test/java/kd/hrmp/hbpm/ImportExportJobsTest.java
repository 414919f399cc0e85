package kd.hrmp.hbpm;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.expt.common.plugin.*;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.*;
import kd.hr.impt.common.enu.*;
import kd.hr.impt.common.plugin.*;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.hrmp.hbpm.formplugin.web.impt.*;
import kd.hrmp.hbpm.formplugin.web.impt.validator.*;

@SuppressWarnings("unchecked")
class ImportExportJobsTest extends HostTestBase {

    static final String P = "hbpm_positionhr";
    static final String ORGJ = "\"adminorg\":{\"number\":\"%s\",\"$imptattr\":\"number\"}";

    static ImportBillData bill(String e, int i, String op, String json) {
        JSONObject d = new JSONObject();
        d.put(e, JSON.parseObject(json));
        return new ImportBillData(d, e, i, 900L + i, op, "S", i + 2, i + 2);
    }

    static ImportBillData bill(int i, String op, String num, String org, String parent) {
        String j = "{\"number\":\"" + num + "\"" + (org == null ? "" : "," + String.format(ORGJ, org))
                + (parent == null ? "" : ",\"parent\":{\"number\":\"" + parent + "\",\"$imptattr\":\"number_1\"}") + "}";
        return bill(P, i, op, j);
    }

    static JSONObject data(ImportBillData b) {
        return b.getData().getJSONObject(b.getMainEntityId());
    }

    static List<DynamicObject> select(String e, QFilter... f) {
        return MemoryStore.select(e, f, null);
    }

    static DynamicObject obj(ImportBillData b, Map<String, DynamicObject> orgs) {
        JSONObject j = data(b);
        DynamicObject o = new DynamicObject(MetadataServiceHelper.getDataEntityType(P));
        o.set("id", b.getPkId());
        o.set("number", j.getString("number"));
        o.set("index", j.getInteger("index"));
        o.set("adminorg", orgs.computeIfAbsent(j.getJSONObject("adminorg").getString("number"),
                k -> select("haos_adminorg", new QFilter("number", "=", k)).get(0)));
        if (j.containsKey("parent")) {
            o.set("parent", select(P, new QFilter("number", "=", j.getJSONObject("parent").getString("number"))).get(0));
        }
        return o;
    }

    static BeforeCallOperationEventArgs call(List<ImportBillData> rows, DynamicObject[] objs, ConcurrentHashMap<String, Object> params) {
        return new BeforeCallOperationEventArgs(rows, objs, new HashMap<>(Map.of(P, new OperateOption())), params,
                new LinkedHashMap<>(Map.of("save", "save")), "new");
    }

    static List<String> numbers(List<QFilter> filters) {
        return select(P, filters.toArray(new QFilter[0])).stream().map(o -> o.getString("number")).toList();
    }

    @Test
    void positionImportJob() {
        org(10, "A01", 0, "org", 100L);
        org(20, "A02", 0, "org", 200L);
        position(1, "P01", "adminorg", 10L, "index", 30);
        position(2, "PD", "adminorg", 10L, "isdeleted", "1");
        add("hbpm_positionsortconfig", "steplength", 5);
        PositionHRImportPlugin plugin = new PositionHRImportPlugin();
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        plugin.beforeLoadEntity(load);
        assertEquals(List.of("P01"), numbers(load.getCommonFilters()));
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(params);
        plugin.beforeInitValidator(init);
        AfterInitContextArgs ctx = new AfterInitContextArgs();
        plugin.afterInitContext(ctx);
        assertEquals(Map.of(P, Map.of("org", "id")), ctx.getExtF7Imptattrs());
        assertTrue(ctx.isEnableSequenceInstore());
        List<ImportBillData> rows = List.of(bill(0, "new", "N1", "A01", "P01"), bill(1, "new", "N2", "A01", "N1"),
                bill(2, "new", "N3", "A02", "PD"));
        AbstractValidateHandler v = init.getValidators().get(ValidatorEnum.EXISTS_VALIDATOR);
        assertEquals(ValidatorOrderEnum.BEFORE, v.setValidatorRole());
        v.validate(rows, new ImportLog());
        assertEquals(Map.of(1, "N1", 2, "PD"), params.get(P));
        assertEquals("number", params.get("parentImportAttr"));
        assertEquals(List.of(true, false, false), rows.stream().map(b -> data(b).containsKey("parent")).toList());
        plugin.beforeValidate(new BeforeValidateEventArgs(rows));
        assertEquals(JSON.parseObject("{\"id\":\"100\",\"$imptattr\":\"id\"}"), data(rows.get(0)).getJSONObject("org"));
        assertEquals("200", data(rows.get(2)).getJSONObject("org").getString("id"));
        position(3, "P03");
        ImportBillData noOrg = bill(3, "update", "P03", null, null);
        plugin.beforeValidate(new BeforeValidateEventArgs(List.of(noOrg)));
        assertEquals("0", data(noOrg).getJSONObject("org").getString("id"));
        Map<String, DynamicObject> orgs = new HashMap<>();
        DynamicObject[] objs = rows.stream().map(b -> obj(b, orgs)).toArray(DynamicObject[]::new);
        BeforeCallOperationEventArgs op = call(rows, objs, params);
        plugin.beforeCallOperation(op);
        assertEquals("P01", objs[0].getDynamicObject("parent").getString("number"));
        assertSame(objs[0], objs[1].getDynamicObject("parent"));
        assertNull(objs[2].getDynamicObject("parent"));
        assertEquals("[902]", op.getOperateOptions().get(P).getVariableValue("errorIds"));
        assertEquals(List.of(35, 40, 5), Arrays.stream(objs).map(o -> o.getInt("index")).toList());
        assertTrue(((Map<?, ?>) params.get(P)).isEmpty());
        plugin.afterImportComplete(new AfterImportCompleteArgs());
        assertEquals("hbpm_position_change", MessagePublisher.getPublished().get(0).getKey());
    }

    @Test
    void parentValidatorRecordsOnlyNewRowsWithoutLiveParent() {
        position(1, "E0", "datastatus", "0");
        position(2, "E2", "datastatus", "2");
        version(P, 3, 9, "2020-01-01", "2999-12-31", "number", "V1");
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();
        ParentAndChildSupportValidator v = new ParentAndChildSupportValidator(params);
        v.validate(List.of(bill(0, "new", "N0", null, null)), new ImportLog());
        assertTrue(params.isEmpty());
        List<ImportBillData> rows = List.of(bill(0, "new", "N0", null, "E0"), bill(1, "new", "N1", null, "E2"),
                bill(2, "new", "N2", null, "V1"), bill(3, "new", "N3", null, ""), bill(4, "update", "N4", null, "ZZ"),
                bill(5, "new", "N5", null, null));
        v.validate(rows, new ImportLog());
        assertEquals(Map.of(1, "E2", 2, "V1", 3, ""), params.get(P));
        assertEquals(List.of(true, false, false, false, true, false), rows.stream().map(b -> data(b).containsKey("parent")).toList());
    }

    @Test
    void callOperationNumbersAndKeepsOtherBatches() {
        org(10, "A01", 0);
        position(1, "P1", "adminorg", 10L, "index", 20);
        position(2, "P2", "adminorg", 10L, "index", 50, "isdeleted", "1");
        version(P, 3, 1, "2020-01-01", "2999-12-31", "adminorg", 10L, "index", 70);
        List<ImportBillData> rows = List.of(bill(P, 0, "new", "{\"number\":\"N0\",\"index\":5," + String.format(ORGJ, "A01") + "}"),
                bill(1, "new", "N1", "A01", null), bill(2, "new", "N2", "A01", null), bill(3, "update", "P1", "A01", null));
        Map<String, DynamicObject> orgs = new HashMap<>();
        DynamicObject[] objs = rows.stream().map(b -> obj(b, orgs)).toArray(DynamicObject[]::new);
        objs[3].set("index", 12);
        BeforeCallOperationEventArgs op = call(rows, objs, new ConcurrentHashMap<>());
        new PositionHRImportPlugin().beforeCallOperation(op);
        assertEquals(List.of(5, 40, 50, 12), Arrays.stream(objs).map(o -> o.getInt("index")).toList());
        assertNull(op.getOperateOptions().get(P).getVariableValue("errorIds"));
        ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>(Map.of("parentImportAttr", "number",
                P, new ConcurrentHashMap<>(Map.of(99, "X", 1, "Q"))));
        List<ImportBillData> one = List.of(bill(1, "new", "N1", "A01", null));
        op = call(one, new DynamicObject[]{obj(one.get(0), orgs)}, params);
        new PositionHRImportPlugin().beforeCallOperation(op);
        assertEquals("[901]", op.getOperateOptions().get(P).getVariableValue("errorIds"));
        assertEquals(Map.of(99, "X"), params.get(P));
    }

    @Test
    void beforeValidateOrgLookups() {
        org(10, "A01", 0, "org", 100L);
        position(1, "P01", "org", 300L);
        version(P, 5, 1, "2020-01-01", "2999-12-31", "number", "P02", "org", 400L);
        position(6, "P03", "org", 500L);
        position(7, "P03", "org", 600L);
        List<ImportBillData> rows = List.of(bill(0, "new", "P01", "AX", null), bill(1, "new", "P01", null, null),
                bill(2, "new", "P02", null, null), bill(3, "new", "P01", "A01", null), bill(4, "new", "P03", null, null));
        new PositionHRImportPlugin().beforeValidate(new BeforeValidateEventArgs(rows));
        assertEquals(Arrays.asList(null, "300", null, "100", "500"), rows.stream()
                .map(b -> data(b).containsKey("org") ? data(b).getJSONObject("org").getString("id") : null).toList());
    }

    @Test
    void standardPositionImportJob() {
        String s = "hbpm_stposition";
        org(10, "A01", 0, "org", 100L);
        position(1, "P01");
        position(3, "S01", "isstandardpos", "1", "org", 300L);
        StandardPositionHRImportPlugin plugin = new StandardPositionHRImportPlugin();
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        plugin.beforeLoadEntity(load);
        assertEquals(List.of("S01"), numbers(load.getCommonFilters()));
        AfterInitContextArgs ctx = new AfterInitContextArgs();
        plugin.afterInitContext(ctx);
        assertEquals(Map.of(s, Map.of("org", "id")), ctx.getExtF7Imptattrs());
        List<ImportBillData> rows = List.of(bill(s, 0, "new", "{" + String.format(ORGJ, "A01") + "}"),
                bill(s, 1, "update", "{\"number\":\"S01\"}"));
        plugin.beforeValidate(new BeforeValidateEventArgs(rows));
        assertEquals("100", data(rows.get(0)).getJSONObject("org").getString("id"));
        assertEquals("id", data(rows.get(1)).getJSONObject("org").getString("$imptattr"));
        assertEquals("300", data(rows.get(1)).getJSONObject("org").getString("id"));
        plugin.afterImportComplete(new AfterImportCompleteArgs());
        assertEquals("hbpm_stposition_change", MessagePublisher.getPublished().get(0).getKey());
    }

    @Test
    void reviseImportJob() {
        PositionReviseHRImportPlugin plugin = new PositionReviseHRImportPlugin();
        AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs();
        plugin.afterLoadStartPage(start);
        assertEquals("hbpm_positiondetailrevise", start.getFormId());
        BeforeInitValidatorEventArgs init = new BeforeInitValidatorEventArgs(new ConcurrentHashMap<>());
        plugin.beforeInitValidator(init);
        AbstractValidateHandler v = init.getValidators().get(ValidatorEnum.CUSTOM_VALIDATOR);
        assertEquals(ValidatorOrderEnum.AFTER, v.setValidatorRole());
        ImportLog log = new ImportLog();
        v.validate(List.of(bill(P, 0, "new", "{\"entryentity\":[]}"), bill(P, 1, "new", "{\"number\":\"N1\"}"),
                bill(P, 2, "update", "{\"entryentity\":[{\"remark\":\"r\"}]}")), log);
        assertEquals(List.of(2, 4), log.getRowLogs().stream().map(ImportLog.RowLog::getStartIndex).toList());
        assertEquals("S", log.getRowLogs().get(1).getSheetName());
        Map<String, String> ops = new LinkedHashMap<>();
        ops.put(P, "save");
        ops.put("x", "submit");
        List<ImportBillData> rows = List.of(bill(P, 0, "update", "{}"));
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(rows, new DynamicObject[0], Map.of(), null, ops, "confirmchange"));
        assertEquals(Map.of(P, "reviseimportsave", "x", "submit"), ops);
        Map<String, String> other = new LinkedHashMap<>(Map.of(P, "save"));
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(rows, new DynamicObject[0], Map.of(), null, other, "other"));
        assertEquals(Map.of(P, "save"), other);
    }

    static Map<String, Map<String, Object>> props() {
        Map<String, Map<String, Object>> p = new HashMap<>();
        p.put("number", new HashMap<>(Map.of("MustInput", true)));
        p.put("name", new HashMap<>(Map.of("MustInput", true)));
        return p;
    }

    static List<Object> mustInput(String... entities) {
        List<ExportHeaderWriterFormat> h = new ArrayList<>();
        for (String e : entities) {
            h.add(new ExportHeaderWriterFormat(e, props()));
        }
        h.add(new ExportHeaderWriterFormat(P, null));
        h.add(new ExportHeaderWriterFormat(P, new HashMap<>(Map.of("name", new HashMap<>()))));
        new PositionRuleNumberImportPlugin().beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(h));
        assertTrue(h.get(h.size() - 1).getProperties().get("name").isEmpty());
        return h.subList(0, entities.length).stream().map(f -> f.getProperties().get("number").get("MustInput")).toList();
    }

    @Test
    void ruleNumberImportJob() {
        add("bos_coderule", "bizobject", P, "org", ORG, "enable", "1");
        assertEquals(List.of(false, true), mustInput(P, "hbpm_stposition"));
    }

    @Test
    void ruleNumberNeedsAnEnabledRuleForTheOrg() {
        add("bos_coderule", "bizobject", P, "org", 200L, "enable", "1");
        add("bos_coderule", "bizobject", P, "org", ORG, "enable", "0");
        add("bos_coderule", "bizobject", "hbpm_stposition", "org", 0L, "enable", "1");
        assertEquals(List.of(true, false), mustInput(P, "hbpm_stposition"));
    }

    @Test
    void updateImportValidatorJob() {
        UpdateImportCannotUpdateFieldValidator v = new UpdateImportCannotUpdateFieldValidator();
        assertEquals(ValidatorOrderEnum.AFTER, v.setValidatorRole());
        ImportLog log = new ImportLog();
        List<ImportBillData> rows = List.of(bill(P, 0, "update", "{\"entryentity\":[]}"), bill(P, 1, "new", "{}"));
        v.validate(rows, log);
        assertTrue(log.getRowLogs().isEmpty());
        assertEquals("{\"entryentity\":[]}", data(rows.get(0)).toJSONString());
    }

    @Test
    void positionExportJob() {
        position(1, "P01");
        position(2, "P02");
        position(3, "P03", "entryentity", List.of(Map.of("remark", "own")));
        add("hbpm_reportingtype", "id", 7L, "number", "T1");
        add("hbpm_reportingrelation", "role", 1L, "parent", 2L, "reportingtype", 7L, "remark", "r", "iscurrentversion", "1", "enable", "1");
        add("hbpm_reportingrelation", "role", 1L, "parent", 3L, "reportingtype", 7L, "iscurrentversion", "0", "enable", "1");
        add("hbpm_reportingrelation", "role", 1L, "parent", 3L, "reportingtype", 7L, "iscurrentversion", "1", "enable", "0");
        List<DynamicObject> list = List.of(MemoryStore.load(P, 1L), MemoryStore.load(P, 3L));
        PositionHRExportPlugin plugin = new PositionHRExportPlugin();
        plugin.afterQueryData(new AfterQueryDataEventArgs(list));
        List<DynamicObject> e = list.get(0).getDynamicObjectCollection("entryentity");
        assertEquals(1, e.size());
        assertEquals(List.of(7L, 2L, "r"), List.of(e.get(0).getLong("reporttype"), e.get(0).getLong("targetpos"), e.get(0).getString("remark")));
        assertEquals(List.of("own"), list.get(1).getDynamicObjectCollection("entryentity").stream().map(r -> r.getString("remark")).toList());
        Map<Integer, Map<String, Object>> tpl = new HashMap<>();
        tpl.put(0, new HashMap<>(Map.of("key", "number", "val", "P01")));
        tpl.put(1, new HashMap<>(Map.of("key", "entryentity_id", "val", 55L)));
        plugin.beforeWriteData(new BeforeWriteDataEventArgs(List.of(tpl), List.of(), List.of()));
        assertEquals(List.of("P01", ""), List.of(tpl.get(0).get("val"), tpl.get(1).get("val")));
    }

    static List<List<Object>> write(List<KeyValue> captions, Object... codes) {
        List<List<Object>> rows = new ArrayList<>();
        for (Object c : codes) {
            rows.add(new ArrayList<>(Arrays.asList("P", c)));
        }
        new FuturePositionExportPlugin().beforeWriteData(new BeforeWriteDataEventArgs(List.of(), captions, rows));
        return rows;
    }

    @Test
    void futurePositionExportJob() {
        List<List<Object>> rows = write(List.of(new KeyValue("number", "N"), new KeyValue("effectstatus", "S")),
                "0", "1", "2", "3", '1', "9", null);
        List<Object> v = new ArrayList<>(rows.stream().map(r -> r.get(1)).toList());
        assertEquals(4, new HashSet<>(v.subList(0, 4)).size());
        assertFalse(v.contains("1") || v.contains("9") || v.contains(null));
        assertEquals(List.of(v.get(1), v.get(0), v.get(0)), v.subList(4, 7));
        assertTrue(rows.stream().allMatch(r -> "P".equals(r.get(0))));
        assertEquals(List.of(List.of("P", "2")), write(List.of(new KeyValue("number", "N")), "2"));
    }
}
