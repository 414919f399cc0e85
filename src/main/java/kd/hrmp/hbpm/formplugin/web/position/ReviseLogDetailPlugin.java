/*
 * Builds the detail view of one position revision log in memory instead of loading stored data.
 * createNewData reads the log id from the reviseLogId custom parameter and loads the log with its
 * entryentity rows. It then fetches the before and after position versions, loading only the
 * revised fields plus bsed and bsled. For each revised field it turns both versions' values into
 * display text through the hbpm_positionhr metadata. It also copies the position number, name,
 * creator and creation time from the log, and adds a row to an unsaved hbpm_reviselogdetail object
 * that becomes the page's data entity.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.position.service.repository.CommonQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReviseLogRepository;
import kd.hrmp.hbpm.business.utils.DynamicConvertUtils;

/**
 * 页面插件，展示编制修订记录的明细数据记录
 */
public final class ReviseLogDetailPlugin extends HRDataBaseEdit {

    /**
     * These field keys are shared by the log's entry rows (revisefieldname, revisebefore,
     * reviseafter) and by the detail rows built below.
     */
    private static final String REVISEFIELDNAME = "revisefieldname";
    private static final String REVISEBEFORE = "revisebefore";
    private static final String REVISEAFTER = "reviseafter";
    private static final String POSITIONNUMBER = "positionnumber";
    private static final String POSITIONNAME = "positionname";
    private static final String REVISEPERSONNAME = "revisepersonname";
    private static final String REVISETIME = "revisetime";
    private static final String BSED = "bsed";

    /**
     *  编制修订记录详情页不加载布局数据处理
     * 重写该方法创建一个新的空的编制修订明细动态对象来替代
     */
    public void createNewData(BizDataEventArgs e) {
        // 父页面的编制修订记录id
        Long reviseLogId = (Long)this.getView().getFormShowParameter().getCustomParam("reviseLogId");
        // 获取父页面的用户选中的修订记录对象
        DynamicObject reviseLogDy = ReviseLogRepository.getInstance().queryById(reviseLogId);
        DynamicObjectCollection reviseDetailDynList = reviseLogDy.getDynamicObjectCollection("entryentity");
        // When the log has no entry rows, no data entity is set on the event.
        if (reviseDetailDynList != null && reviseDetailDynList.size() > 0) {
            // 待查询的字段值名称
            Set<String> fieldkeySet = reviseDetailDynList.stream().map(reviseDetailDyn -> reviseDetailDyn.getString(REVISEFIELDNAME)).collect(Collectors.toSet());
            // bsed and bsled are always loaded so that getBsedRange can read the after version's
            // validity period even when neither field was revised.
            fieldkeySet.add("bsed");
            fieldkeySet.add("bsled");
            Set<Long> conditions = new HashSet<>(16);
            // The before and after version ids come from the first entry row only and are used for
            // every row, so all entries of one log are read against the same pair of versions.
            Long reviseBeforeId = reviseDetailDynList.get(0).getLong(REVISEBEFORE);
            Long reviseAfterId = reviseDetailDynList.get(0).getLong(REVISEAFTER);
            conditions.add(reviseBeforeId);
            conditions.add(reviseAfterId);
            // 通过查询当前修订记录前后版本的对象，来获取前后两版本的值，通过字段标识属性来动态获取具体能变更的值
            DynamicObject[] queryDatas = CommonQueryRepository.getInstance().loadColsInfoById("hbpm_positionhr", fieldkeySet, conditions);
            // If two loaded objects share an id, the first one is kept.
            Map<Long,DynamicObject> queryDataMap = Arrays.stream(queryDatas).collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));
            // 获取实体的字段属性值对象
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hbpm_positionhr");
            DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
            // Each property name maps to its entity property; when a name appears twice, the last
            // property wins.
            Map<String, IDataEntityProperty> propMap = mainEntityTypeProps.stream().collect(Collectors.toMap(data -> data.getName(), v1 -> v1, (v1, v2) -> v2));
            // 生成一个对象，将比对数据的明细数据保存
            HRBaseServiceHelper reviseLogDetailHelper = new HRBaseServiceHelper("hbpm_reviselogdetail");
            DynamicObject reviseLog = reviseLogDetailHelper.generateEmptyDynamicObject();
            DynamicObjectCollection dyns = reviseLog.getDynamicObjectCollection("reviselogdetail");
            for (DynamicObject reviseDetailDyn : reviseDetailDynList) {
                String revisefieldname = reviseDetailDyn.getString(REVISEFIELDNAME);
                // Both lookups use the field key from the entry row, so a key with no matching
                // property passes null into the display conversion.
                String beforeDisplayValue = DynamicConvertUtils.getDisplayValueByProp(queryDataMap.get(reviseBeforeId), propMap.get(revisefieldname));
                String afterDisplayValue = DynamicConvertUtils.getDisplayValueByProp(queryDataMap.get(reviseAfterId), propMap.get(revisefieldname));
                final DynamicObject reviseLogDetail = new DynamicObject(dyns.getDynamicObjectType());
                // 修订字段名
                if (propMap.get(revisefieldname) != null && propMap.get(revisefieldname).getDisplayName() != null) {
                    reviseLogDetail.set(REVISEFIELDNAME, propMap.get(revisefieldname).getDisplayName().getLocaleValue());
                }
                // 前版本值
                reviseLogDetail.set(REVISEBEFORE, beforeDisplayValue);
                // 后版本值
                reviseLogDetail.set(REVISEAFTER, afterDisplayValue);
                // 编制编号
                reviseLogDetail.set(POSITIONNUMBER, reviseLogDy.getString("positionbo.number"));
                // 编制名称
                reviseLogDetail.set(POSITIONNAME, reviseLogDy.getString("positionbo.name"));
                // 变更人员名称
                reviseLogDetail.set(REVISEPERSONNAME, reviseLogDy.getString("creator.name"));
                // 修订时间
                reviseLogDetail.set(REVISETIME, HRInteDateTimeUtil.formatDate(reviseLogDy.getDataEntityType().getName(), "createtime", reviseLogDy.getDate("createtime")));
                // 编制有效期，取后版本的生失效时间
                reviseLogDetail.set(BSED, getBsedRange(queryDataMap.get(reviseAfterId)));
                dyns.add(reviseLogDetail);
            }
            e.setDataEntity(reviseLog);
        }
    }

    /**
     * 获取编制的生效时间和失效时间，拼接成一个时间区间
     */
    private String getBsedRange(DynamicObject positionVersion) {
        // Each missing date is rendered as the literal text "null", so a version with no end date
        // shows its formatted start date followed by " ~ null".
        Date bsed = positionVersion.getDate("bsed");
        Date bsled = positionVersion.getDate("bsled");
        String bsedstr = bsed == null ? "null"
                : HRInteDateTimeUtil.formatDate("hbpm_positionhr",
                "bsed", bsed);
        String bsledstr = bsled == null ? "null"
                : HRInteDateTimeUtil.formatDate("hbpm_positionhr",
                "bsled", bsled);
        return bsedstr + " ~ " + bsledstr;
    }
}
