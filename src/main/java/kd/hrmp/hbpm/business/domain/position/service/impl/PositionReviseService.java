/*
 * Drives the position revise panel (hbpm_positionrevise): lists a position's history versions in
 * the custom control "customcontrolap" (id, bsed, bsled, datastatus; newest first), keeps the
 * selected version there and in the page cache, and shows the selected version's revise detail
 * form (hbpm_positiondetailrevise) in the panel "detailpanelap". An instance made with
 * queryData = false only drives the control and the detail form.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PositionReviseService {

    private static final String CONTROL = "customcontrolap";

    private static final String SELECTED_CACHE = "selectedhisid";

    private final HRBaseServiceHelper helper;

    public PositionReviseService(boolean queryData) {
        this.helper = queryData ? new HRBaseServiceHelper("hbpm_positionhr") : null;
    }

    /** The position's versions that are neither deleted nor discarded, newest first. */
    public DynamicObject[] getHisVersions(Long positionBoId) {
        QFilter filter = new QFilter("boid", "=", positionBoId).and(new QFilter("iscurrentversion", "=", "0"))
                .and(new QFilter("datastatus", "!=", HisModelDataStatusEnum.DISCARDED.getStatus()))
                .and(new QFilter("isdeleted", "!=", "1"));
        return helper.query("id,bsed,bsled,datastatus", filter.toArray(), "bsed desc");
    }

    public DynamicObject getHisVersionById(String hisId) {
        return helper.queryOne(Long.valueOf(hisId));
    }

    public void customControlInitData(DynamicObject[] hisVersions, String selectedHisId, IFormView view) {
        List<Map<String, Object>> versions = Arrays.stream(hisVersions).map(version -> {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", version.getString("id"));
            item.put("bsed", HRDateTimeUtils.format(version.getDate("bsed")));
            item.put("bsled", HRDateTimeUtils.format(version.getDate("bsled")));
            item.put("datastatus", version.getString("datastatus"));
            return item;
        }).collect(Collectors.toList());
        Map<String, Object> data = new HashMap<>(2);
        data.put("versions", versions);
        data.put("selected", selectedHisId);
        view.getPageCache().put(SELECTED_CACHE, selectedHisId);
        ((CustomControl) view.getControl(CONTROL)).setData(data);
    }

    /** Selects the version in the control; null selects again the version selected last. */
    public void customControlChangeSelect(String hisId, IFormView view) {
        String selected = hisId == null ? view.getPageCache().get(SELECTED_CACHE) : hisId;
        view.getPageCache().put(SELECTED_CACHE, selected);
        ((CustomControl) view.getControl(CONTROL)).setData(Collections.singletonMap("selected", selected));
    }

    /** Shows the version's revise detail form, read-only, inside the panel. */
    public void openDetailRevise(String hisId, IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hbpm_positiondetailrevise");
        showParameter.setPkId(Long.valueOf(hisId));
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("detailpanelap");
        view.showForm(showParameter);
    }

    /** Re-sends all versions of the saved version's position, the saved one selected (a revise may move its neighbours). */
    public void customControlUpdateVersion(DynamicObject hisVersion, boolean isAdd, IFormView parentView) {
        customControlInitData(getHisVersions(hisVersion.getLong("boid")), hisVersion.getString("id"), parentView);
    }
}
