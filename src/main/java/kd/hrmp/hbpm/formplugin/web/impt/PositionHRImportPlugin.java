/*
 * Customizes position imports. Deleted records are left out when existing data is loaded, and a
 * parent-aware existence validator is swapped in. Before validation, each row's org is resolved
 * from its admin org number or its position number. Before saving, sort indexes are assigned, and
 * each position is linked to a parent that must come from the same batch. The shared custom params
 * map holds, under the main entity id, a map from bill index to the parent's number or name, which
 * is read here and then cleared for this batch.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterInitContextArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hrmp.hbpm.business.domain.position.models.PositionSortRuleDto;
import kd.hrmp.hbpm.business.domain.position.service.impl.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.utils.PositionSortUtils;
import kd.hrmp.hbpm.formplugin.web.impt.validator.ParentAndChildSupportValidator;

public class PositionHRImportPlugin implements HRImportPlugin {

  @Override
  public void beforeLoadEntity(BeforeLoadEntityEventArgs args) {
    // Only records whose isdeleted is not 1 are loaded, so deleted positions take no part in
    // matching.
    args.getCommonFilters().add(new QFilter("isdeleted", "!=", "1"));
  }

  @Override
  public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
    ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
    // The validator gets the shared custom params map, the same map whose per-entity entry
    // beforeCallOperation later reads for parent names.
    args.setValidator(ValidatorEnum.EXISTS_VALIDATOR, new ParentAndChildSupportValidator(customParams));
  }

  @Override
  public void afterInitContext(AfterInitContextArgs args) {
    // For hbpm_positionhr, the org field is registered to be resolved by id, which matches the
    // $imptattr value id that beforeValidate writes into each row's org.
    Map<String, Map<String, String>> extF7Imptattrs = Maps.newHashMapWithExpectedSize(6);
    Map<String, String> map = extF7Imptattrs.computeIfAbsent("hbpm_positionhr", val -> Maps.newHashMapWithExpectedSize(3));
    map.put("org", "id");
    args.setExtF7Imptattrs(extF7Imptattrs);
    args.setEnableSequenceInstore(true);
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
    // On a duplicate number the first org id returned is kept, so toMap does not throw; for
    // example, rows A01 with org 100 and A01 with org 200 map A01 to 100.
    Map<String, String> adminNumberToOrgIdMap = Arrays.stream(adminorgs).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getString("org.id"), (v1, v2) -> v1));
    //使用岗位编号查询组织id [岗位]
    HRBaseServiceHelper posHelper = new HRBaseServiceHelper("hbpm_positionhr");
    QFilter posNumberFilter = new QFilter("number", "in", positionNumberList);
    DynamicObject[] positions = posHelper.queryOriginalArray("number, org.id", new QFilter[]{posNumberFilter.and(qFilter)});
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
  public void beforeCallOperation(BeforeCallOperationEventArgs args) {
    // The main entity id comes from the first bill data, so the batch must not be empty.
    String mainEntityId = args.getImportBillDatas().get(0).getMainEntityId();
    OperateOption operateOption = args.getOperateOptions().get(mainEntityId);
    List<Long> errorIds = new ArrayList<>();

    // 在本批数据中按上级导入属性匹配上级岗位，匹配不到的记入错误
    String parentImportAttr = (String) args.getCustomParams().get("parentImportAttr");
    Map<Object, ImportBillData> pkidImportBillDataMap = initPkidImportBillDataMap(args);

    // Indexes are assigned before the early return below, so every batch gets them even when no
    // parent needs resolving.
    setImportIndex(args);

    Map<String, DynamicObject> numberDyMap = getNumberDyMap(args, parentImportAttr);

    // The map is empty when no parent names are pending for this entity; then no parent is
    // resolved and errorIds is not set.
    if (numberDyMap == null || numberDyMap.isEmpty()) {
      return;
    }

    // 导入行号 -> 上级编码或名称
    Map<Integer, String> parentNumberOrNameMap = (Map<Integer, String>) args.getCustomParams().get(mainEntityId);
    for (DynamicObject dy : args.getDynamicObjects()) {
      DynamicObject parentDy = dy.getDynamicObject("parent");
      // Only rows still without a parent are resolved; the row's pk leads to its bill data, and
      // the bill index leads to the parent's number or name.
      if (parentDy == null) {
        ImportBillData billData = pkidImportBillDataMap.get(dy.getPkValue());
        String numberOrName = parentNumberOrNameMap.get(billData.getBillIndex());
        if (!StringUtils.isEmpty(numberOrName)) {
          DynamicObject parent = numberDyMap.get(numberOrName);
          // A parent that is named but not found in this batch puts the row's pk into errorIds,
          // and the row's parent is set to null.
          if (parent == null) {
            errorIds.add((Long) billData.getPkId());
          }
          dy.set("parent", parent);
        }
      }
    }

    // The ids are passed as a JSON array string, for example [101,102], or [] when every parent
    // was found.
    operateOption.setVariableValue("errorIds", JSONObject.toJSONString(errorIds));

    // Runs only after parents are linked, because it drops the bill index entries that the loop
    // above reads.
    clearBatchCache(args);
  }

  /**
   * Pairs bill data and dynamic objects by array position, so both must have the same order and
   * length. A new row whose source gives no index starts at 0. After that, every object in a group
   * whose index is 0, whether set here or not, is numbered from its admin org's starting index.
   */
  public void setImportIndex(BeforeCallOperationEventArgs args) {
    List<ImportBillData> importBillData = args.getImportBillDatas();
    DynamicObject[] orgDys = args.getDynamicObjects();
    for (int index = 0; index < orgDys.length; index++) {
      DynamicObject dynObj = orgDys[index];
      ImportBillData importData = importBillData.get(index);
      String mainEntityId = importData.getMainEntityId();
      JSONObject dataJson = importData.getData().getJSONObject(mainEntityId);
      String indexStr = dataJson.getString("index");
      if (HRStringUtils.isEmpty(indexStr) && importData.getOpType().equals("new")) {
        dynObj.set("index", 0);
      }
    }

    PositionSortRuleDto sortRuleDto = PositionSortUtils.getPositionSortRuleDto();
    Map<DynamicObject, List<DynamicObject>> groupedOrgDys = Arrays.stream(orgDys)
        .collect(Collectors.groupingBy(orgDy -> orgDy.getDynamicObject("adminorg")));
    for (Map.Entry<DynamicObject, List<DynamicObject>> entry : groupedOrgDys.entrySet()) {
      DynamicObject adminorgDy = entry.getKey();
      List<DynamicObject> list = entry.getValue();
      Long adminOrgBoId = (Long) adminorgDy.get("boid");
      int index = PositionSortUtils.getPositionIndex(adminOrgBoId);
      for (int i = 0; i < list.size(); i++) {
        DynamicObject childDy = list.get(i);
        // The first row in the list takes the base index if its index is 0; every later zero-index
        // row adds the step first. Example: with base 30 and step 10, rows 0, 0, 0 get 30, 40, 50,
        // while rows 5, 0, 0 get 5, 40, 50.
        if (childDy.getInt("index") == 0) {
          if (i == 0) {
            childDy.set("index", index);
          } else {
            index += sortRuleDto.getStepLength();
            childDy.set("index", index);
          }
        }
      }
    }
  }

  @Override
  public void afterImportComplete(AfterImportCompleteArgs args) {
    ChangeMsgServiceImpl changeMsgService = new ChangeMsgServiceImpl();
    changeMsgService.sendMsg();
  }


  private Map<Object, ImportBillData> initPkidImportBillDataMap(BeforeCallOperationEventArgs args) {
    Map<Object, ImportBillData> map =  Maps.newHashMapWithExpectedSize(args.getImportBillDatas().size());
    for (ImportBillData billData : args.getImportBillDatas()) {
      map.put(billData.getPkId(), billData);
    }
    return map;
  }

  /**
   * Builds a lookup of this batch's positions, keyed by the value of the property named
   * parentImportAttr, so a parent can only be found among rows of the same batch. Returns an empty
   * map when no parent names are pending. On a duplicate key, the last object wins.
   */
  private Map<String, DynamicObject> getNumberDyMap(BeforeCallOperationEventArgs args, String parentImportAttr) {
    String mainEntityId = args.getImportBillDatas().get(0).getMainEntityId();
    ConcurrentHashMap<String, Object> customParams = args.getCustomParams();
    Map<Integer, String> map = (Map<Integer, String>) customParams.get(mainEntityId);
    if (map == null || map.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, DynamicObject> numberDyMaps = Maps.newHashMapWithExpectedSize(args.getDynamicObjects().length);
    for (DynamicObject dy : args.getDynamicObjects()) {
      numberDyMaps.put(dy.getString(parentImportAttr), dy);
    }
    return numberDyMaps;
  }


  /**
   * Removes only the entries for this batch's bill indexes and leaves the other entries of the
   * shared map in place.
   */
  private void clearBatchCache(BeforeCallOperationEventArgs args) {
    Map<Integer, String> map = (Map<Integer, String>) args.getCustomParams().get(args.getImportBillDatas().get(0).getMainEntityId());
    if (ObjectUtils.isEmpty(map)) {
      return;
    }
    for (ImportBillData billData : args.getImportBillDatas()) {
      map.remove(billData.getBillIndex());
    }
  }
}
