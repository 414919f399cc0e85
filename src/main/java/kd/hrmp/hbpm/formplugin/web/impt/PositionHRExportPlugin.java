/*
 * Adds each position's reporting relations to its export as entry rows. afterQueryData fetches the
 * relations for all queried positions in one call and appends them to each row's entryentity
 * collection. beforeWriteData then blanks the entry id cells in the template rows, so those ids
 * are written as empty values.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReportingrelationQueryRepository;

public class PositionHRExportPlugin implements HRExportPlugin {

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {

        //清除合作关系的id，使导出时该字段为空。
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // Each template row maps a cell index to a cell map holding a key and a val; every cell
        // whose key is entryentity_id has its val set to an empty string.
        tplDataRows.forEach(map -> {
            map.forEach((cellIndex,cellMap) -> {
               map.values().stream().forEach(value ->{
                   if ("entryentity_id".equals(value.get("key"))) {
                       value.put("val","");
                   }
                });
            });
        });
    }

    @Override
    public void afterQueryData(AfterQueryDataEventArgs args) {
        List<DynamicObject> dataList = args.getDataList();
        // boid serves as the position id; distinct keeps one id per position when several rows
        // share it, so each id is queried once.
        List<Long> positionIdList = dataList.stream().map(dy -> dy.getLong("boid")).distinct().collect(Collectors.toList());
        //查询汇报关系
        List<DynamicObject> reportRelations = ReportingrelationQueryRepository.getInstance().queryReportRelationByWorkRoleIds(positionIdList);
        // Relations are grouped by the role id they belong to, so a row's relations can be looked
        // up by its boid.
        Map<Long, List<DynamicObject>> reportRelationsMap = reportRelations.stream().collect(Collectors.groupingBy(dy -> dy.getLong("role.id")));
        for (DynamicObject dynamicObject : dataList) {
            List<DynamicObject> reportRelationsList = reportRelationsMap.get(dynamicObject.getLong("boid"));
            // A position with no relation keeps its entry collection unchanged.
            if (CollectionUtils.isEmpty(reportRelationsList)) {
                continue;
            }
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            reportRelationsList.forEach(reportRelation -> {
                DynamicObject coopeDy = dynamicObjectCollection.addNew();
                // After the copy, reporttype and targetpos are set explicitly from the relation's
                // reportingtype and parent.
                HRDynamicObjectUtils.copy(reportRelation, coopeDy);
                coopeDy.set("reporttype", reportRelation.getDynamicObject("reportingtype"));
                coopeDy.set("targetpos", reportRelation.getDynamicObject("parent"));
            });
        }
    }

}
