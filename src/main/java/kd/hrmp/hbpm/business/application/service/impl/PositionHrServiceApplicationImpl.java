/*
 * Opens a position's view page: the hbpm_positionhr bill, read-only in a new main tab, with the
 * caller's custom params and the date viewed at as "historyDate". One stateless shared instance.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;

public final class PositionHrServiceApplicationImpl implements IPositionHrServiceApplication {

    public static final PositionHrServiceApplicationImpl INSTANCE = new PositionHrServiceApplicationImpl();

    @Override
    public void openPositionViewPage(IFormView view, long positionId, Date date, Map<String, Object> customParams) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hbpm_positionhr");
        showParameter.setPkId(positionId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        if (customParams != null) {
            customParams.forEach(showParameter::setCustomParam);
        }
        if (date != null) {
            showParameter.setCustomParam("historyDate", HRDateTimeUtils.format(date));
        }
        view.showForm(showParameter);
    }
}
