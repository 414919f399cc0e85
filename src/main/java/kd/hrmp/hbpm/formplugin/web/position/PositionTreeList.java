/*
 * Intercepts the "new" operation on the position tree list and opens its own pages instead of the
 * platform's add-new. beforeDoOperation reads the focused tree node as an admin org id and checks
 * it against the current user's data rule through isHasOrgPerm. It then asks
 * PositionTplValidateServiceImpl whether a dialog is needed. That predicate may fill a parameter
 * map, which showNewPositionPage reads later. Either a modal template dialog or a new position
 * bill in a main tab opens, and both carry operation "refresh" as a custom parameter.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplValidateServiceImpl;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PositionPermissionUtil;

/**
 * 编制树列表
 */
public final class PositionTreeList extends PositionOrgTreeList {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // The refresh toolbar item is registered on top of whatever listeners the parent class
        // adds.
        this.addItemClickListeners(new String[]{"refresh"});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("new", operateKey)){
            // The "new" key is always cancelled, so the platform's own add-new never runs; every
            // path below either shows a notice or opens a form itself.
            args.setCancel(true);
            Object currentId =  getTreeModel().getCurrentNodeId();
            // When no tree node is focused, nothing happens at all, not even a notice.
            if (currentId!=null){
                // An empty node id is taken to mean that no admin org exists yet.
                if (HRStringUtils.isEmpty(currentId.toString())){
                    getView().showErrorNotification(ResManager.loadKDString(
                            "请先创建行政组织。", "PositionTreeList_0", "hrmp-hbpm-formplugin", new Object[0]));
                }else{
                    Long focusNodeId = Long.valueOf(currentId.toString());
                    //当前组织不存在可操作组织，进行提示
                    QFilter adminOrg = PositionPermissionUtil.getDataRuleForBdProp(RequestContext.get().getCurrUserId());
                    if(!isHasOrgPerm(focusNodeId,adminOrg)){
                        getView().showErrorNotification(ResManager.loadKDString(
                                "没有当前行政组织的查看权限，请先授权。", "PositionTreeList_1", "hrmp-hbpm-formplugin", new Object[0]));
                        // Returning here keeps both forms from opening when the focused org fails
                        // the permission check.
                        return;
                    }
                    // The map starts empty and is handed to the predicate below, which may add
                    // entries such as radiogroupfield before showNewPositionPage reads them.
                    Map<String, Object> parameter = new HashMap<>(16);
                    PositionTplValidateServiceImpl positionValidateService = new PositionTplValidateServiceImpl();
                    //判断是否需要弹框
                    boolean isOpenDailog = positionValidateService.openDialogOrPositionBill(
                            Long.valueOf((String) currentId)).test(parameter);
                    // True opens the template-selection dialog with only the org id; false opens
                    // the bill directly and passes on whatever the predicate wrote into parameter.
                    if (isOpenDailog){
                        showNewPositionTplPage(Long.valueOf((String) currentId));
                    }else{
                        showNewPositionPage(focusNodeId,parameter);
                    }
                }

            }

        }
    }
    /**
     * A null rule means no data restriction applies, so every org passes. Otherwise the rule is
     * narrowed to the focused org id, and the org counts as permitted only if a
     * haos_adminorgdetail row matches both conditions.
     */
    private boolean isHasOrgPerm(Long focusNodeId, QFilter adminOrg) {
        if(adminOrg==null){
            return true;
        }
        adminOrg.and(new QFilter("id", "=", focusNodeId));
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        return hrBaseServiceHelper.isExists(adminOrg);
    }

    private void showNewPositionTplPage(Long focusNodeId) {
        if (focusNodeId != null) {
            FormShowParameter showParameter = new FormShowParameter();
            // The dialog is modal, and orgId carries the focused node so the dialog knows which
            // org the new position belongs to.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("hbpm_addpositiondialog");
            showParameter.setCustomParam("orgId", focusNodeId);
            showParameter.setCustomParam("operation", "refresh");
            this.getView().showForm(showParameter);
        }
    }

    private void showNewPositionPage(Long focusNodeId,Map<String, Object> parameter){
        if (focusNodeId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            // The position bill opens in a main tab in add-new status rather than as a modal
            // dialog.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("hbpm_positionhr");
            showParameter.setStatus(OperationStatus.ADDNEW);
            //非虚拟组织时写入默认行政组织
            Map<Long, DynamicObject> adminOrgDys
                    = HaosMServiceHelper.adminOrgInfoQuery(Collections.singletonList(focusNodeId), new Date());
            // Org info is looked up for the current date, and only a non-virtual org reaches this
            // assignment.
            if (adminOrgDys != null && !adminOrgDys.isEmpty() && !adminOrgDys.get(focusNodeId).getBoolean("isvirtualorg")) {
                showParameter.setCustomParam("adminorg",focusNodeId+"");
            }
            // When the predicate left no radiogroupfield entry, "3" is sent; for example, an empty
            // parameter map yields radiogroupfield "3".
            Object radiogroupfield = parameter.getOrDefault("radiogroupfield", "3");
            showParameter.setCustomParam("radiogroupfield", radiogroupfield);
            showParameter.setCustomParam("operation", "refresh");
            this.getView().showForm(showParameter);
        }
    }
}
