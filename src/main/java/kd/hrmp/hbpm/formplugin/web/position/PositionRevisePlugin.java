/*
 * Drives the revise panel for one position: a custom control lists the position's history
 * versions, and a detail area shows the selected one (handled by PositionReviseInfoPlugin). The
 * position id comes from the "position" show parameter, and the first version returned is selected
 * on bind. When the control reports a new selection while the detail form has put "isediting" =
 * "1" into this page's cache, the target id is kept in "toChangeHisid" and the user must confirm
 * before switching. Releasing the page releases the "modify" lock on the position, and closing
 * with operation "refresh" refreshes the opener.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionReviseService;

/**
 * 职位修订主面板
 */
public final class PositionRevisePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据职位id查询历史版本，默认选中第一条
        PositionReviseService reviseService = new PositionReviseService(true);
        Long positionId = (Long) getView().getFormShowParameter().getCustomParam("position");
        DynamicObject[] hisVersions = reviseService.getHisVersions(positionId);
        // Requires at least one history version; element 0 is treated as the default selection.
        String selectedHisId = hisVersions[0].getString("id");
        reviseService.customControlInitData(hisVersions, selectedHisId, getView());
        reviseService.openDetailRevise(selectedHisId, getView());
    }

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        if (HRStringUtils.equals(customEventArgs.getKey(), "customcontrolap")
                && HRStringUtils.equals(customEventArgs.getEventName(), "changeselect")) {
            //自定义控件切换选中版本的事件
            Map<String, Object> paramsMap = JSONObject.parseObject(customEventArgs.getEventArgs(), Map.class);
            if (paramsMap == null) {
                return;
            }
            final String hisId = paramsMap.get("id").toString();
            // Stored before any prompt because confirmCallBack runs in a later request and reads
            // the target id back from the cache.
            this.getPageCache().put("toChangeHisid", hisId);
            final String isEditing = this.getPageCache().get("isediting");
            PositionReviseService reviseService = new PositionReviseService(false);
            // The "isediting" flag is written by the detail form when it enters or leaves edit
            // mode; a missing value counts as not editing.
            if (HRStringUtils.equals(isEditing, "1")) {
                //编辑中切换，弹出询问框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_change", this);
                String msg = MessageFormat.format(ResManager.loadKDString("检测到您正在修订编辑中，是否切换？{0}若切换，将丢失这些更改。", "PositionRevisePlugin_0", "hrmp-hbpm-formplugin", new Object[0]), System.lineSeparator());
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks);
            } else {
                reviseService.customControlChangeSelect(hisId, getView());
                reviseService.openDetailRevise(hisId, getView());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        //继续切换回调
        if ("continue_change".equals(callBackId)) {
            PositionReviseService reviseService = new PositionReviseService(false);
            if (evt.getResult() == MessageBoxResult.Yes) {
                final String hisId = this.getPageCache().get("toChangeHisid");
                // Both keys are cleared because the switch discards the edit, so the next
                // selection must not prompt again.
                this.getPageCache().remove("toChangeHisid");
                this.getPageCache().remove("isediting");
                reviseService.customControlChangeSelect(hisId, getView());
                reviseService.openDetailRevise(hisId, getView());
            } else {
                // On decline, the control is called with null instead of a version id, and the
                // detail form keeps its edit state.
                reviseService.customControlChangeSelect(null, getView());
            }
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        String entityId = "hbpm_positionhr";
        Long positionId = (Long) getView().getFormShowParameter().getCustomParam("position");
        // The lock key is the position id as text, matching the "modify" lock on hbpm_positionhr
        // for this position.
        MutexHelper.release(entityId, "modify", String.valueOf(positionId));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Object customParam = getView().getFormShowParameter().getCustomParam("operation");
        // Only openers that passed operation "refresh" get refreshed. sendFormAction then pushes
        // that refresh to the client as part of this close.
        if (customParam != null && "refresh".equals(customParam)) {
            IFormView parentView = getView().getParentView();
            if (parentView == null) {
                return;
            }
            parentView.invokeOperation("refresh");
            getView().sendFormAction(parentView);
        }
    }
}
