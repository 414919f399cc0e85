/*
 * A dialog form plugin that lets the user pick an administrative organization and a position
 * template, then opens a new position bill prefilled with both. The org arrives as the "orgId"
 * custom parameter and is set before binding. After binding, and whenever adminorg changes,
 * setPositionTplVisable recomputes whether positiontpl is enabled and required, based on the
 * system parameters of the org's organization. Both F7 lookups go through beforeF7Select. It
 * narrows adminorg by the user's org permissions, partly cached through getPermOrgResult, and
 * narrows positiontpl to the templates whose application scope covers the chosen org. A successful
 * "donothing_comfirm" operation opens the position page in the parent view and closes the dialog.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.position.service.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplValidateServiceImpl;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PermHelper;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

/*******************************************************************
 * 类描述：岗位组织对话框选择
 */
public final class PositionAddDiaLogEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * 组织权限结果的页面缓存键
     */
    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";
    private static final Log LOGGER = LogFactory.getLog(PositionAddDiaLogEdit.class);
    /**
     * Filled lazily by getPermOrgResult. That method also stores it in the page cache under
     * ORG_PERM_CACHE_KEY, so a new plugin instance can restore it without asking PermHelper again.
     */
    private HasPermOrgResult hasPermOrgResult;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEditadminorg = this.getControl("adminorg");
        // Both lookups are routed to beforeF7Select, which tells them apart by the property name
        // of the event.
        basedataEditadminorg.addBeforeF7SelectListener(this);
        BasedataEdit basedataEditpositiontpl = this.getControl("positiontpl");
        basedataEditpositiontpl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = getView();
        IDataModel model = this.getModel();
        Object adminorg = view.getFormShowParameter().getCustomParam("orgId");
        // The opener's org id is set before binding, so afterBindData can already read adminorg.id
        // and adminorg.org.id.
        model.setValue("adminorg", adminorg);
        this.getView().updateView("adminorg");
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        Long adminorgId = this.getModel().getDataEntity().getLong("adminorg.id");
        Long orgId = this.getModel().getDataEntity().getLong("adminorg.org.id");
        // adminorg.org.id is the organization whose system parameters decide how the template
        // field behaves.
        this.setPositionTplVisable(adminorgId, orgId);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String operationKey = args.getProperty().getName();
        // 行政组织有变化,岗位模板字段组织数据范围需要同步变化
        if ("adminorg".equals(operationKey)) {
            Long adminorgId = this.getModel().getDataEntity().getLong("adminorg.id");
            Long orgId = this.getModel().getDataEntity().getLong("adminorg.org.id");
            // A template chosen within the previous org's scope may not apply to the new org, so
            // it is cleared before the field state is recomputed.
            this.getModel().setValue("positiontpl", null);
            this.getView().updateView("positiontpl");
            // With no org (null or 0) the template lookup has nothing to scope by, so the field is
            // disabled and setPositionTplVisable is skipped.
            if (adminorgId == null || adminorgId == 0L) {
                this.getView().setEnable(Boolean.FALSE, "positiontpl");
                return;
            }
            this.setPositionTplVisable(adminorgId, orgId);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only a successful confirm opens the position page; any other operation key or a failed
        // result leaves the dialog open.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()
                && StringUtils.equals("donothing_comfirm", operateKey)) {
            Long adminorgId = this.getModel().getDataEntity().getLong("adminorg.id");
            this.showNewPositionPage(adminorgId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        if (HRStringUtils.equals(property.getName(), "adminorg")) {
            // The entity number, parent F7 property and permission item are stored on this form's
            // show parameter and then cached; the same entity and item are also passed to the
            // permission service below.
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hbpm_positionhr");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();
            Object[] args =
                    new Object[] {RequestContext.get().getCurrUserId(), "homs", "hbpm_positionhr", "47150e89000000ac",
                            "adminorg", Maps.newHashMapWithExpectedSize(0)};
            // The hrcs service returns the admin orgs the current user may pick for
            // hbpm_positionhr. A null result, or one granting all orgs, adds no filter.
            AuthorizedOrgResult permResult = (AuthorizedOrgResult)HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSBizDataPermissionService", "getUserAdminOrgsF7", args);
            if (permResult != null && !permResult.isHasAllOrgPerm()) {
                // The permitted org ids are matched against boid, not id.
                QFilter orgPermFilter = new QFilter("boid", "in", permResult.getHasPermOrgs());
                beforeF7SelectEvent.addCustomQFilter(orgPermFilter);
            }
            HasPermOrgResult permOrgResult = this.getPermOrgResult();
            // 查看当前用户是否有全部的行政组织权限
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghrf7", permOrgResult.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }
        }

        if (HRStringUtils.equals(property.getName(), "positiontpl")) {
            // 岗位模板字段初始化-设置数据范围
            DynamicObject adminorg = this.getModel().getDataEntity().getDynamicObject("adminorg");
            long adminorgId = adminorg.getLong("id");
            String structlongnumber = adminorg.getString("structlongnumber");
            IPositionTplApplicationScopeService positionTplApplicationScopeService =
                    new PositionTplApplicationScopeServiceImpl();
            // The scope service returns the template ids applicable to this org id and structure
            // long number, and the lookup shows only those ids.
            List<Long> longs = positionTplApplicationScopeService.queryApplicationScope(adminorgId, structlongnumber);
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", longs));
        }
    }

    /**
     * 跳转到岗位创建页面
     *
     * @param focusNodeId adminorg
     */
    private void showNewPositionPage(Long focusNodeId) {
        // A null org id does nothing, and the dialog stays open.
        if (focusNodeId != null) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("hbpm_positionhr");
            showParameter.setStatus(OperationStatus.ADDNEW);
            String positionTplId = this.getModel().getDataEntity().getString("positiontpl.id");
            showParameter.setCustomParam("positiontpl", positionTplId);
            LOGGER.info("positiontpl showNewPositionPage  positiontpl param : {}", positionTplId);
            Map<Long, DynamicObject> adminOrg =
                    HaosMServiceHelper.adminOrgInfoQuery(Collections.singletonList(focusNodeId), HRDateTimeUtils.truncateDate(new Date()));
            // A virtual org is not passed as the default adminorg. An empty query result also
            // leaves it out, so the new bill opens without a preset org.
            if (!adminOrg.isEmpty() && !adminOrg.get(focusNodeId).getBoolean("isvirtualorg")) {
                showParameter.setCustomParam("adminorg", focusNodeId + "");
            }
            showParameter.setCustomParam("operation", "refresh");
            // The bill opens from the parent view as a new main tab, the action is sent to the
            // parent, and then this dialog closes.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /**
     * 岗位模板控件初始化必输逻辑
     */
    private void setPositionTplVisable(Long adminorgId, Long orgId) {
        // Parameters come back keyed by the org id as a string. A missing org yields an empty map,
        // so every getOrDefault below falls back to its default and the field ends up disabled and
        // optional.
        Map<String, Map<String, Object>> batchParameter = SystemParamHelper
                .getBatchParameter(Collections.singletonList(orgId));
        Map<String, Object> parameter = batchParameter
                .getOrDefault(String.valueOf(orgId), Maps.newHashMap());
        PositionTplValidateServiceImpl positionValidateService = new PositionTplValidateServiceImpl();
        // openDialogOrPositionBill builds a predicate for this admin org, which is tested against
        // the org's parameter map.
        boolean isOpenDailog = positionValidateService.openDialogOrPositionBill(adminorgId).test(parameter);
        // The stored value must be a Boolean or absent for this cast to succeed.
        boolean openpositiontpl = (boolean) parameter.getOrDefault("openpositiontpl", false);
        BasedataEdit basedataEditpositiontpl = this.getControl("positiontpl");
        // Outcomes when openpositiontpl is true: radiogroupfield "2" with a true predicate gives
        // enabled and required; "2" with a false predicate gives disabled and optional; "3" gives
        // enabled and optional; any other value gives enabled and required. When openpositiontpl
        // is false the field is disabled and optional.
        if (openpositiontpl) {
            String radiogroupfield = (String) parameter.getOrDefault("radiogroupfield", "");
            this.getView().setEnable(Boolean.TRUE, "positiontpl");
            basedataEditpositiontpl.setMustInput(Boolean.TRUE);
            if ("2".equals(radiogroupfield)) {
                if (!isOpenDailog) {
                    this.getView().setEnable(Boolean.FALSE, "positiontpl");
                    basedataEditpositiontpl.setMustInput(Boolean.FALSE);
                }
            } else if ("3".equals(radiogroupfield)) {
                this.getView().setEnable(Boolean.TRUE, "positiontpl");
                basedataEditpositiontpl.setMustInput(Boolean.FALSE);
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "positiontpl");
            basedataEditpositiontpl.setMustInput(Boolean.FALSE);
        }
    }


    /**
     * 获取某个操作的权限
     *
     * @return 具有权限的组织结果
     */
    public HasPermOrgResult getPermOrgResult() {
        // Resolution order is the field first, then the serialized page cache entry, then
        // PermHelper for this form's app id and hbpm_positionhr.
        if (this.hasPermOrgResult == null) {
            // 尝试从PageCache中获取
            String orgPermString = getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                this.hasPermOrgResult =
                        PermHelper.getHRPermOrg(this.getView().getFormShowParameter().getAppId(), "hbpm_positionhr");
                // The fresh result is serialized through HasPermOrgResultImpl, so later requests
                // on the same page take the cache branch.
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl)this.hasPermOrgResult).toSerializeStr());
            } else {
                this.hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!this.hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = this.hasPermOrgResult.getHasPermOrgs();
                    // Each element is rewritten through its text form into a Long, so after
                    // deserialization the list holds Long values; this is skipped when the user
                    // has all-org permission.
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
        }
        return this.hasPermOrgResult;
    }

}
