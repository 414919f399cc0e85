/*
 * Customizes imports of hbpm_stposition records. Only records flagged isstandardpos are loaded,
 * the org field is resolved by id, and before validation each row's org is filled from its admin
 * org number or its position number. After the import completes, standard position change messages
 * are sent.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hrmp.hbpm.business.domain.position.service.impl.ChangeMsgServiceImpl;

public class StandardPositionHRImportPlugin implements HRImportPlugin {

    @Override
    public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
        // Only records whose isstandardpos is 1 are loaded as existing data for matching.
        args.getCommonFilters().add(new QFilter("isstandardpos", "=", "1"));
    }

    @Override
    public void afterInitContext(AfterInitContextArgs args) {
        // Registers org on hbpm_stposition to be resolved by id, matching the $imptattr value id
        // that beforeValidate writes.
        Map<String, Map<String, String>> extF7Imptattrs = Maps.newHashMapWithExpectedSize(6);
        Map<String, String> map = extF7Imptattrs.computeIfAbsent("hbpm_stposition", val -> Maps.newHashMapWithExpectedSize(3));
        map.put("org", "id");
        args.setExtF7Imptattrs(extF7Imptattrs);
    }

    @Override
    public void beforeValidate(BeforeValidateEventArgs args) {
        List<String> adminorgNumberList = new ArrayList<>();
        List<String> positionNumberList = new ArrayList<>();
        //收集行政组织编号与岗位编号
        args.getBillDatas().forEach(x -> {
            JSONObject jsonObject = x.getData().getJSONObject(x.getMainEntityId());
            if (jsonObject.containsKey("adminorg")) { // 行政
                JSONObject adminorg = jsonObject.getJSONObject("adminorg");
                String adminorgNumber = adminorg.getString("number");
                if (HRStringUtils.isNotEmpty(adminorgNumber)) {
                    adminorgNumberList.add(adminorgNumber);
                }
            } else if (jsonObject.containsKey("number")){ // 岗位
                String positionNumber = jsonObject.getString("number");
                positionNumberList.add(positionNumber);
            }
        });
        //使用组织编号查询组织id [行政]
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter adinorgNumberFilter = new QFilter("number", "in", adminorgNumberList);
        DynamicObject[] adminorgs = adminorgHelper.queryOriginalArray("number, org.id", new QFilter[]{adinorgNumberFilter.and(qFilter)});
        // On a duplicate number the first org id returned is kept, so toMap does not throw.
        Map<String, String> adminNumberToOrgIdMap = Arrays.stream(adminorgs).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("org.id"), (v1, v2) -> v1));
        //使用岗位编号查询组织id [岗位]
        HRBaseServiceHelper posHelper = new HRBaseServiceHelper("hbpm_stposition");
        QFilter posNumberFilter = new QFilter("number", "in", positionNumberList);
        DynamicObject[] positions = posHelper.queryOriginalArray("number, org.id", new QFilter[]{posNumberFilter.and(qFilter)});
        // Position numbers are looked up in hbpm_stposition, the same entity registered in
        // afterInitContext.
        Map<String, String> posNumberToOrgIdMap = Arrays.stream(positions).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("org.id"), (v1, v2) -> v1));
        // 动态对象添加org信息
        args.getBillDatas().forEach(x -> {
            JSONObject jsonObject = x.getData().getJSONObject(x.getMainEntityId());
            if (jsonObject.containsKey("adminorg")) {
                JSONObject adminorg = jsonObject.getJSONObject("adminorg");
                String adminorgNumber = adminorg.getString("number");
                String orgId = adminNumberToOrgIdMap.get(adminorgNumber);
                if (HRStringUtils.isNotEmpty(orgId)) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", orgId);
                    obj.put("$imptattr", "id");
                    jsonObject.put("org", obj);
                }
            } else if (jsonObject.containsKey("number")) {
                String positionNumber = jsonObject.getString("number");
                String orgId = posNumberToOrgIdMap.get(positionNumber);
                if (HRStringUtils.isNotEmpty(orgId)) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", orgId);
                    obj.put("$imptattr", "id");
                    jsonObject.put("org", obj);
                }
            }
        });
    }

    @Override
    public void afterImportComplete(AfterImportCompleteArgs args) {
        ChangeMsgServiceImpl changeMsgService = new ChangeMsgServiceImpl();
        // Uses sendStdPosMsg rather than the sendMsg used for ordinary positions.
        changeMsgService.sendStdPosMsg();
    }
}
