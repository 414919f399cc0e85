/*
 * Before the main validation of an import batch, finds new rows whose parent points at no current,
 * non-deleted, to-be-effective or effective record of the main entity. It first collects the
 * parent import-attribute values of all non-update rows and loads the matching records in one
 * query. For each such row whose parent value matched nothing, it records bill index to parent
 * value in customParams under the main entity id, stores the attribute name under
 * "parentImportAttr", and removes "parent" from the row so later steps see no parent.
 */
package kd.hrmp.hbpm.formplugin.web.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class ParentAndChildSupportValidator extends AbstractValidateHandler {
    /**
     * Map shared with the caller; only the one-argument constructor sets it, and the
     * unmatched-parent branch writes into it.
     */
    private ConcurrentHashMap<String, Object> customParams;

    public ParentAndChildSupportValidator(ConcurrentHashMap<String, Object> customParams) {
        this.customParams = customParams;
    }

    public ParentAndChildSupportValidator(){

    }

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置校验时机为校验逻辑之前
        return ValidatorOrderEnum.BEFORE;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        Set<String> parentImportAttrValues = new HashSet<String>(); // 下级岗位的上级岗位导入属性值集合
        // All rows are taken to share the main entity of the first row; an empty list throws here.
        String mainEntityId = billDataList.get(0).getMainEntityId();
        // 这里只考虑在模板中配置同一导入属性的情况
        String imptattr = "";
        for (ImportBillData importBillData : billDataList) {
            if ("update".equals(importBillData.getOpType())) {
                continue;
            }
            JSONObject jsonObject = importBillData.getData().getJSONObject(mainEntityId);
            JSONObject parent = jsonObject.getJSONObject("parent");
            if (parent != null) {
                // The attribute name is the part of "$imptattr" before the first underscore, e.g.
                // "number_1" gives "number"; later rows reuse the first row's name.
                imptattr = StringUtils.isNotEmpty(imptattr) ? imptattr :  parent.getString("$imptattr").split("_")[0];
                // Empty values are left out of the query, but the second loop does not skip them,
                // so such rows find no group and are recorded as unmatched.
                if (StringUtils.isEmpty(parent.getString(imptattr))) {
                    continue;
                }
                parentImportAttrValues.add(parent.getString(imptattr));
            }
        }

        if (parentImportAttrValues.size() == 0) {
            // 没有值跳过查询
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(mainEntityId);
        // Filters to records whose attribute value is among the collected values, not deleted, in
        // one of the two listed statuses, and marked as the current version.
        QFilter qFilter = new QFilter(imptattr, "in", parentImportAttrValues);
        qFilter.and(new QFilter("isdeleted", "=", "0"));
        qFilter.and(new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(), HisModelDataStatusEnum.EFFECTING.getStatus()}));
        qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
        DynamicObject[] existParent = helper.loadDynamicObjectArray(qFilter.toArray());
        // Only whether a value has a group matters; duplicates of one value just share a list.
        Map<String, List<DynamicObject>> groupMap = new HashMap<>();
        for (DynamicObject dy : existParent) {
            groupMap.computeIfAbsent(dy.getString(imptattr), k -> new ArrayList<>()).add(dy);
        }

        for (ImportBillData importBillData : billDataList) {
            if ("update".equals(importBillData.getOpType())) {
                continue;
            }
            JSONObject jsonObject = importBillData.getData().getJSONObject(mainEntityId);
            JSONObject parent = jsonObject.getJSONObject("parent");
            if (parent == null) { continue; }
            String imptattrValue = parent.getString(imptattr);
            // A null group means no current record has this parent value, e.g. parent "P01" with
            // no loaded record whose attribute is "P01".
            List<DynamicObject> dynamicObjects = groupMap.get(imptattrValue);
            if (dynamicObjects == null) {
                // getOrDefault then put back, so the map made on the first miss is stored and
                // reused by later rows of the same entity.
                ConcurrentHashMap<Integer, String> map = (ConcurrentHashMap<Integer, String>) customParams.getOrDefault(mainEntityId, new ConcurrentHashMap<>());
                map.put(importBillData.getBillIndex(), parent.getString(imptattr));
                customParams.put(mainEntityId, map);
                customParams.put("parentImportAttr", imptattr);
                jsonObject.remove("parent");
            }
        }
    }
}
