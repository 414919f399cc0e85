/*
 * Handles the edit form for a future position version, which moves from a read state showing a
 * modify button to an editing state showing a save button. The form opens with only future_modify
 * visible, and may show a tips dialog once per user. A successful future_modify reveals
 * future_save and unlocks fields according to the stored record, and just before future_save runs,
 * attachment details are copied onto the operation. After a successful save the form either
 * refreshes in place, when the version still starts after today, or opens the position's view page
 * in a new tab and closes itself.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.AttachmentUtils;

/**
 * @description: 未来岗位编辑界面
 */
public final class PositionFutureEdit extends HRDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        // Does not call super; every bind resets the form to the read state, with modify shown and
        // save hidden.
        getView().setVisible(Boolean.TRUE, new String[]{"future_modify"});
        getView().setVisible(Boolean.FALSE, new String[]{"future_save"});
        showTips();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "future_save")) {
            // Attachment details must be put on the operation arguments here, before the save
            // executes, so that they are saved with it.
            AttachmentUtils.saveAttachmentInfoToOp(args, getView());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A result that is present but not successful stops all toggling; a null result is treated
        // as success and handled below.
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        if (HRStringUtils.equals(operateKey, "future_modify")) {
            getView().setVisible(Boolean.FALSE, new String[]{"future_modify"});
            getView().setVisible(Boolean.TRUE, new String[]{"future_save"});
            // A sourcevid above 0 hides the role panel; 0 or an unset value shows it.
            if (this.getModel().getDataEntity().getLong("sourcevid") > 0) {
                getView().setVisible(Boolean.FALSE, new String[]{"roleflexpanelap"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"roleflexpanelap"});
            }
            String datastatus = getCurrentBoDatastatus();
            // The organization and establishment date become editable only when the stored
            // position's datastatus is "0"; a lookup that does not return exactly one row yields
            // "" and keeps them locked.
            if (HRStringUtils.equals(datastatus, "0")) {
                getView().setEnable(Boolean.TRUE, new String[]{"adminorg", "establishmentdate"});
            }
        } else if (HRStringUtils.equals(operateKey, "future_save")) {
            Date bsed = getModel().getDataEntity().getDate("bsed");
            // When HRDateTimeUtils.dayAfter reports bsed as after today, the version is still
            // pending, so the form stays open and refreshes.
            if (HRDateTimeUtils.dayAfter(bsed, new Date())) {
                getView().invokeOperation("refresh");
            } else {
                showPostionViewPage(getModel().getDataEntity().getLong("boid"));
                // Clears the changed flag before closing, so the data that was just saved is not
                // reported as unsaved.
                getModel().setDataChanged(Boolean.FALSE);
                this.getView().close();
            }
        }
    }


    private String getCurrentBoDatastatus() {
        // Looks up the stored position by boid, wrapped in a one-element set because the
        // repository takes a set of ids.
        long positionId = getModel().getDataEntity().getLong("boid");
        Set<Long> set = new HashSet<>();
        set.add(positionId);
        DynamicObject[] position = PositionQueryRepository.getInstance()
                .queryPositionsPropsByIds("datastatus", set);
        if (position != null && position.length == 1) {
            return position[0].getString("datastatus");
        }
        return "";
    }

    private void showTips() {
        HRBaseServiceHelper futureRecordHelper = new HRBaseServiceHelper("hbpm_futuretips_record");
        // The existence query runs on every bind. The dialog opens only when the caller passes
        // isfuturetips "1" and the current user has no record in hbpm_futuretips_record; this form
        // never writes such a record itself.
        boolean isExist = futureRecordHelper.isExists(new QFilter("sysuser", "=", RequestContext.get().getCurrUserId()));
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam("isfuturetips"), "1") && !isExist) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setShowTitle(false);
            parameter.setFormId("hbpm_futuretipsshow");
            parameter.setStatus(OperationStatus.EDIT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(parameter);
        }
    }

    private void showPostionViewPage(long boid) {
        // Opens hbpm_positionhr for the given boid, read-only in a new main tab, tagged with
        // source hbpm_position_future.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("hbpm_positionhr");
        formShowParameter.setPkId(boid);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("source", "hbpm_position_future");
        this.getView().showForm(formShowParameter);

    }
}
