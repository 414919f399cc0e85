/*
 * Lists revise-log records, optionally limited to the position business-object ids passed in the
 * "position" parameter, and adds a computed "versiondate" column. A wrapped data provider loads
 * each page of rows and then builds a map from log id to a "bsed ~ bsled" text. That text comes
 * from the position version named by the first entry row's reviseafter value. packageData then
 * reads the map when formatting each cell, so it depends on getData having run first for the same
 * page. A detail operation opens the focused log in a modal form.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReviseLogRepository;

/**
 * 变更日志列表
 */
public final class PositionReviseLogList extends AbstractBUListPlugin {

    /**
     * Shared between the data provider and packageData. Each non-empty page replaces it wholesale,
     * so it only ever holds the ids of the most recently loaded rows.
     */
    private Map<Long, String> logIdToVersionDateMap = new ConcurrentHashMap<Long, String>(16);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (showParameter.getCustomParam("position") != null) {
            // The parameter is turned into a string and parsed as a JSON array; a list holding 42
            // becomes "[42]" and then [42L].
            List<Long> positionIds = JSONObject.parseArray(showParameter.getCustomParam("position").toString(), Long.class);
            setFilterEvent.getQFilters().add(new QFilter("positionbo", "in", positionIds));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns early and leaves the map from the previous page in place.
                if(rows.isEmpty()){
                    return rows;
                }
                List<Long> rowIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

                if (!rowIds.isEmpty()) {
                    logIdToVersionDateMap = getVersionDate(rowIds);
                }

                return rows;
            }
        });
    }

    /**
     * Works in two passes: it first loads the referenced position versions and formats their date
     * ranges, then maps each log id to the range of its reviseafter version.
     */
    private Map<Long, String> getVersionDate(List<Long> rowIds) {
        Map<Long, String> versionDateMap = new HashMap<>(rowIds.size());
        DynamicObject[] reviseLogs = ReviseLogRepository.getInstance().queryByIds(rowIds);
        List<Long> positionIds = Arrays.asList(reviseLogs).stream()
                .map(reviseLog -> {
                    // Only entry row 0 is consulted; any further entry rows of a log do not affect
                    // its version date.
                    DynamicObjectCollection entries = reviseLog.getDynamicObjectCollection("entryentity");
                    if (!entries.isEmpty()) {
                        return entries.get(0).getLong("reviseafter");
                    }
                    // Logs without entry rows put null into positionIds.
                    return null;
                })
                .collect(Collectors.toList());
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionFId(positionIds);
        Map<Long, String> posIdToVersionDateMap = new HashMap<>(rowIds.size());
        for (DynamicObject position : positions) {
            Date bsed = position.getDate("bsed");
            Date bsled = position.getDate("bsled");
            // A missing date is shown as the text "null", so an open-ended version reads as
            // "<formatted bsed> ~ null".
            String bsedstr = bsed==null? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr","bsed",bsed);
            String bsledstr = bsled==null? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr","bsled",bsled);
            posIdToVersionDateMap.put(position.getLong("id"), bsedstr+" ~ "+bsledstr);
        }

        for (DynamicObject reviseLog : reviseLogs) {
            DynamicObjectCollection entryentity = reviseLog.getDynamicObjectCollection("entryentity");
            String versionDate = null;
            if(!entryentity.isEmpty()) {
                versionDate = posIdToVersionDateMap.get(entryentity.get(0).getLong("reviseafter"));
            }
            // Every loaded log id gets a key. A log with no entries, or whose reviseafter version
            // was not found, maps to null.
            versionDateMap.put(reviseLog.getLong("id"), versionDate);
        }

        return versionDateMap;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // 获取当前列的标识
        String fieldName = ((ColumnDesc) e.getSource()).getKey();

        if("versiondate".equals(fieldName)){
            Long reviseId = e.getRowData().getLong("id");
            // Ids missing from the map, such as rows from an earlier page, return null as the
            // format value.
            e.setFormatValue(logIdToVersionDateMap.get(reviseId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "viewdetail_donothing":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hbpm_reviselogdetail");
                // The detail form receives the primary key of the focused row under "reviseLogId".
                showParameter.setCustomParam("reviseLogId", getFocusRowPkId());
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }
}
