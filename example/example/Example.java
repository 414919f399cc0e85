/*
 * Plays the host for one position import batch (PositionHRImportPlugin with its parent-aware
 * validator) and for one form (the position ordering form, PositionSortEditPlugin), on data seeded
 * in the stand-in store, and prints what came back. Run: mvn -q compile exec:java
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Html;
import kd.bos.mq.MessagePublisher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hrmp.hbpm.formplugin.web.impt.PositionHRImportPlugin;
import kd.hrmp.hbpm.formplugin.web.position.PositionSortEditPlugin;

public class Example {

    /**
     * The entity id serves as the store key, the key that wraps each row's JSON, and the key of
     * the operation options map.
     */
    private static final String POSITION = "hbpm_positionhr";

    public static void main(String[] args) {
        // Admin org 10 has the number A01, which every import row names in its adminorg reference.
        MemoryStore.add("haos_adminorg", "id", 10L, "boid", 10L, "number", "A01", "name", "Head office",
                "org", 100L, "iscurrentversion", "1", "datastatus", "1");
        // P00 (id and boid 20, index 30, enabled, under org 10) is the only position stored before
        // the import, so it is the parent that row P01 names.
        MemoryStore.add(POSITION, "id", 20L, "boid", 20L, "number", "P00", "name", "Director", "adminorg", 10L,
                "index", 30, "enable", "1", "isstandardpos", "0", "isdeleted", "0", "iscurrentversion", "1", "datastatus", "1");
        // The import runs first, so it sees only P00; orderingForm adds P04 and P05 to the same
        // org afterwards.
        importBatch();
        orderingForm();
    }

    private static void importBatch() {
        // Each pair holds a number and a parent number. P01's parent is stored, P02's parent
        // exists only inside this batch, and P03's parent PX is in neither.
        String[][] rows = {{"P01", "P00"}, {"P02", "P01"}, {"P03", "PX"}};
        List<ImportBillData> batch = new ArrayList<>();
        DynamicObject adminorg = MemoryStore.load("haos_adminorg", 10L);
        DynamicObject[] objects = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Admin org and parent are references by number, each tagged with an $imptattr value
            // as it stands in the row.
            JSONObject row = JSON.parseObject("{\"number\":\"" + rows[i][0] + "\",\"adminorg\":{\"number\":\"A01\",\"$imptattr\":\"number\"},"
                    + "\"parent\":{\"number\":\"" + rows[i][1] + "\",\"$imptattr\":\"number_1\"}}");
            // The id 900 + i equals the id of objects[i], so batch entry i and object i describe
            // the same position; i + 2 fills three constructor slots.
            batch.add(new ImportBillData(new JSONObject(Collections.singletonMap(POSITION, row)), POSITION, i + 2, 900L + i,
                    "new", "Positions", i + 2, i + 2));
            objects[i] = new DynamicObject(MetadataServiceHelper.getDataEntityType(POSITION));
            objects[i].set("id", 900L + i);
            objects[i].set("number", rows[i][0]);
            objects[i].set("adminorg", adminorg);
        }
        // Only P01 gets a parent preset here; the other parents stay null unless the plugin sets
        // them, which the printout shows.
        objects[0].set("parent", MemoryStore.load(POSITION, 20L));

        PositionHRImportPlugin plugin = new PositionHRImportPlugin();
        ConcurrentHashMap<String, Object> customParams = new ConcurrentHashMap<>();
        BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs();
        // The hooks run in host order. The validator map is filled by beforeInitValidator, so the
        // lookup two calls later depends on it.
        plugin.beforeLoadEntity(load);
        // The same customParams map goes to the operation args too, so anything the validation
        // step stores in it is visible at beforeCallOperation.
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(customParams);
        plugin.beforeInitValidator(validators);
        plugin.afterInitContext(new AfterInitContextArgs());
        validators.getValidators().get(ValidatorEnum.EXISTS_VALIDATOR).validate(batch, new ImportLog());
        plugin.beforeValidate(new BeforeValidateEventArgs(batch));
        // The options are read back for errorIds after the operation hook.
        Map<String, OperateOption> options = new HashMap<>();
        options.put(POSITION, new OperateOption());
        plugin.beforeCallOperation(new BeforeCallOperationEventArgs(batch, objects, options, customParams,
                new HashMap<>(Collections.singletonMap("save", "save")), "new"));
        plugin.afterImportComplete(new AfterImportCompleteArgs());

        // These are the filters beforeLoadEntity added for loading existing records.
        System.out.println("Import: existing records loaded with " + load.getCommonFilters());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject parent = objects[i].getDynamicObject("parent");
            // org comes from the row JSON, index and parent from the object, so each shows what
            // the plugin wrote where.
            System.out.printf("  %s org=%s index=%d parent=%s%n", rows[i][0],
                    batch.get(i).getData().getJSONObject(POSITION).getJSONObject("org"), objects[i].getInt("index"),
                    parent == null ? null : parent.getString("number"));
        }
        // getPublished lists whatever went through MessagePublisher during the run.
        System.out.println("  errorIds=" + options.get(POSITION).getVariableValue("errorIds")
                + " messages=" + MessagePublisher.getPublished());
    }

    private static void orderingForm() {
        // With P00 (index 30), org 10 now holds P04 (index 10, enabled) and P05 (index 20,
        // disabled).
        MemoryStore.add(POSITION, "id", 21L, "boid", 21L, "number", "P04", "name", "Clerk", "adminorg", 10L,
                "index", 10, "enable", "1", "isstandardpos", "0", "isdeleted", "0", "iscurrentversion", "1", "datastatus", "1");
        MemoryStore.add(POSITION, "id", 22L, "boid", 22L, "number", "P05", "name", "Retired", "adminorg", 10L,
                "index", 20, "enable", "0", "isstandardpos", "0", "isdeleted", "0", "iscurrentversion", "1", "datastatus", "1");
        // The tip is looked up by form id and panel key.
        MemoryStore.add("hrcs_promptcontent", "form", "hbpm_positionsort", "panel", "flexpanelap5",
                "content", "<p>Drag positions into order.</p><p>Disabled ones are hidden.</p>");
        FormView view = new FormView("hbpm_positionsort");
        // selectRowIds names admin org 10, the org whose positions the form lists.
        view.getFormShowParameter().setCustomParam("selectRowIds", Collections.singletonList(10L));
        PositionSortEditPlugin plugin = new PositionSortEditPlugin();
        // The view must be set before the hooks, which run in form order: listeners, before bind,
        // after bind.
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.beforeBindData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));

        System.out.println("Ordering form: tip " + ((Html) view.getControl("htmlap")).getConent());
        view.getModel().getEntryEntity("entryentity").forEach(row -> System.out.printf("  %s %s enable=%s%n",
                row.getString("position.number"), row.getString("position.name"), row.getString("enable")));
    }
}
