/*
 * Stand-in for the HR base platform's BeforeCallOperationEventArgs: one batch about to be saved,
 * its rows and the objects built from them (same order), the operation options by entity id, the
 * import's shared custom params, the save operations (live) and the batch's group.
 */
package kd.hr.impt.common.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.impt.common.dto.ImportBillData;

public class BeforeCallOperationEventArgs {

    private final List<ImportBillData> importBillDatas;
    private final DynamicObject[] dynamicObjects;
    private final Map<String, OperateOption> operateOptions;
    private final ConcurrentHashMap<String, Object> customParams;
    private final Map<String, String> submitOPs;
    private final String groupName;

    public BeforeCallOperationEventArgs(List<ImportBillData> importBillDatas, DynamicObject[] dynamicObjects,
                                        Map<String, OperateOption> operateOptions, ConcurrentHashMap<String, Object> customParams,
                                        Map<String, String> submitOPs, String groupName) {
        this.importBillDatas = importBillDatas;
        this.dynamicObjects = dynamicObjects;
        this.operateOptions = operateOptions;
        this.customParams = customParams;
        this.submitOPs = submitOPs;
        this.groupName = groupName;
    }

    public List<ImportBillData> getImportBillDatas() {
        return importBillDatas;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }

    public Map<String, OperateOption> getOperateOptions() {
        return operateOptions;
    }

    public ConcurrentHashMap<String, Object> getCustomParams() {
        return customParams;
    }

    public Map<String, String> getSubmitOPs() {
        return submitOPs;
    }

    public String getGroupName() {
        return groupName;
    }
}
