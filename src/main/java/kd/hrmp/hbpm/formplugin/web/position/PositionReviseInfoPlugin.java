/*
 * Backs the detail form of one position history version inside the revise panel, switching it
 * between a read-only view and a revise-edit mode. On load it copies the business object's first
 * effective date onto the form, and it hides the revise button unless the version is enabled and
 * effective. Edit and view mode are set by showing and hiding the revise buttons and the
 * change-info panel, and by writing an "isediting" flag into the parent page cache, which
 * PositionRevisePlugin reads before switching versions. A successful save pushes the saved version
 * back to the parent's custom control. Cancel and save both end with a return to view mode and a
 * refresh.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionReviseService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.AttachmentUtils;

/**
 * 变更信息插件
 */
public final class PositionReviseInfoPlugin extends HRDataBaseEdit {

    @Override
    public void afterLoadData(EventObject e) {
        // Runs after the base load so the data entity and its boid are already present.
        super.afterLoadData(e);
        //取业务对象的首次生效日期
        long boid = getModel().getDataEntity().getLong("boid");
        DynamicObject bo = PositionQueryRepository.getInstance().queryDataById(boid);
        Date firstEffdt = bo.getDate("firstbsed");
        // firstbsed is filled from the business object rather than from the history row, so the
        // form always shows the position's current first effective date.
        getModel().setValue("firstbsed", firstEffdt);

        // The setValue above marks the model dirty; resetting the flag keeps the cancel check in
        // beforeDoOperation from prompting when only this load-time value changed.
        getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObject his = getModel().getDataEntity();
        //当前展示版本未启用或不是生效中的版本：隐藏按钮【修订】
        if (!HRStringUtils.equals(his.getString("enable"), "1")
                || !Lists.newArrayList(HisModelDataStatusEnum.EFFECTING.getStatus()).contains(his.getString("datastatus"))) {
            // Both conditions must hold for revise to stay visible: enable equals "1", and
            // datastatus is the effecting status.
            getView().setVisible(Boolean.FALSE, "reviseedit");
        }
        // Save and cancel start hidden because the form always opens in view mode.
        getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //点击取消按钮
        if (HRStringUtils.equals(formOperate.getOperateKey(), "revisecancel")) {
            // With no unsaved changes the cancel goes ahead without a prompt, and afterDoOperation
            // switches back to view mode. With changes it is stopped here, and confirmCallBack
            // does the same switch once the user confirms.
            if (getModel().getDataChanged()) {
                args.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_cancel", this);
                String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否取消？{0}若取消，将丢失这些更改。", "PositionReviceInfoPlugin_0", "hrmp-hbpm-formplugin", new Object[0]), System.lineSeparator());
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            }
        }
        if (HRStringUtils.equals(formOperate.getOperateKey(), "revisesave")) {
            //将附件信息带入保存操作
            AttachmentUtils.saveAttachmentInfoToOp(args, getView());
        }
        if (HRStringUtils.equals(formOperate.getOperateKey(), "reviselog")) {
            //弹出变更日志列表
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("hbpm_reviselog");
            // The page id is the fixed prefix plus this view's page id; for page id "p1" it
            // becomes "hbpm_reviselog_p1".
            showParameter.setPageId("hbpm_reviselog_" + getView().getPageId());
            //按职位boid过滤变更日志
            long positionId = getModel().getDataEntity().getLong("boid");
            // Passed as a one-element list because PositionReviseLogList parses the "position"
            // parameter as a JSON array of Longs and filters positionbo with "in".
            showParameter.setCustomParam("position", Collections.singletonList(positionId));
            getView().showForm(showParameter);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        if ("continue_cancel".equals(callBackId) && evt.getResult() == MessageBoxResult.Yes) {
            // Same steps as the revisecancel branch of afterDoOperation, reached here after the
            // user confirms that changes may be discarded.
            showOperationView(OperationStatus.VIEW);
            //刷新以清空变更的数据
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        final String operateKey = eventArgs.getOperateKey();
        switch (operateKey) {
            case "revisesave":
                // The parent control is updated only when a result exists and reports success, so
                // a failed save leaves the form in edit mode with the user's input kept.
                if (eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
                    // After the save the entity id is read as the saved version's id. It and the
                    // isadd flag are passed on so the parent control can show the new or changed
                    // version.
                    final String newPosHisId = getModel().getDataEntity().getString("id");
                    boolean isAdd = getModel().getDataEntity().getBoolean("isadd");
                    updateParentViewCustomControl(newPosHisId, isAdd);
                    showOperationView(OperationStatus.VIEW);
                    //刷新以清空变更的数据
                    getView().invokeOperation("refresh");
                }
                break;
            case "revisecancel":
                showOperationView(OperationStatus.VIEW);
                //刷新以清空变更的数据
                getView().invokeOperation("refresh");
                break;
            case "reviseedit":
                showOperationView(OperationStatus.EDIT);
                setFieldEnable();
                break;
            case "refresh":
                // Each refresh reloads attachments, and this call removes the repeated entries
                // that result.
                AttachmentUtils.removeRepeatAttachments(getView(), true);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        //首次生效日期变更时，生效日期同步为首次生效日期
        String fieldKey = args.getProperty().getName();
        // Keeps bsed in step with firstbsed, since firstbsed is only editable when the two fall on
        // the same day (see setFieldEnable).
        if (HRStringUtils.equals("firstbsed", fieldKey)) {
            getModel().getDataEntity().set("bsed", getModel().getDataEntity().getDate("firstbsed"));
        }
    }

    /**
     * Switches this form and the parent together. The "isediting" value ("1" for edit, "0" for
     * view) is what PositionRevisePlugin checks before letting the user switch versions. The
     * parent view is taken as given, so this must only run while the form is embedded in the
     * revise panel.
     */
    private void showOperationView(OperationStatus status) {
        IFormView parentView = getView().getParentView();
        if (status == OperationStatus.EDIT) {
            getView().setVisible(Boolean.TRUE, "revisesave", "revisecancel");
            getView().setVisible(Boolean.FALSE, "reviseedit");
            getView().setVisible(Boolean.FALSE, "reviselog");
            getView().setStatus(OperationStatus.EDIT);
            getView().setVisible(Boolean.TRUE, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "1");
        }
        if (status == OperationStatus.VIEW) {
            getView().setVisible(Boolean.FALSE, "revisesave", "revisecancel");
            getView().setVisible(Boolean.TRUE, "reviseedit");
            getView().setVisible(Boolean.TRUE, "reviselog");
            getView().setStatus(OperationStatus.VIEW);
            getView().setVisible(Boolean.FALSE, "changeinfoflexpanelap");
            parentView.getPageCache().put("isediting", "0");
        }
        // Sends the parent page-cache change and this view's updates to the client in one action.
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Compares day values only, since both dates are truncated before dayEquals. A version whose
     * bsed falls on the same calendar day as the business object's firstbsed, at any time of day,
     * gets an editable firstbsed; every other version gets it locked.
     */
    private void setFieldEnable() {
        DynamicObject bo = PositionQueryRepository.getInstance().queryDataById(getModel().getDataEntity().getLong("boid"));
        //只有生效日期与业务对象的首次生效日期一致时，才能修改首次生效日期
        Date bsed = HRDateTimeUtils.truncateDate(getModel().getDataEntity().getDate("bsed"));
        Date firstEffdt = HRDateTimeUtils.truncateDate(bo.getDate("firstbsed"));
        if (HRDateTimeUtils.dayEquals(bsed, firstEffdt)) {
            getView().setEnable(Boolean.TRUE, "firstbsed");
        } else {
            getView().setEnable(Boolean.FALSE, "firstbsed");
        }
    }

    /**
     * Reloads the saved version by its id and hands it, with the isadd flag, to the service, which
     * updates the version list control in the parent view.
     */
    private void updateParentViewCustomControl(String newPosHisId, boolean isAdd) {
        PositionReviseService service = new PositionReviseService(true);
        DynamicObject hisVersion = service.getHisVersionById(newPosHisId);
        service.customControlUpdateVersion(hisVersion, isAdd, getView().getParentView());
    }
}
