/*
 * Backs a dialog that sets the application scope (admin orgs, optionally with their subordinates)
 * and exception scope of one or more position templates, whose ids arrive as the "positiontplId"
 * custom parameter. With one template, beforeBindData preloads its stored scopes; with several, a
 * mode in radiogroupfield must be chosen. beforeF7Select narrows the org pickers by rows already
 * chosen, by the application scope and by two permission sources. When btnok is pressed,
 * beforeClick validates and cancels on error, and click writes the entries back to every selected
 * template and saves them. getSubOrgIds, which expands rows flagged to contain subordinates, is
 * shared by the picker filters and the validation.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PermHelper;

/**
 * Registered as tab and F7 listener so one plugin drives tab-dependent toolbar buttons, picker
 * filtering and the confirm button.
 */
public final class PositionTplApplicationscopeEdit extends HRDataBaseEdit implements TabSelectListener, BeforeF7SelectListener {
    /**
     * ADD and DELETE are toolbar keys for the application-scope tab; EXADD, EXDELETE and
     * ADVCONBARITEMAP21 belong to the exception tab and are toggled as a group.
     */
    private static final Log LOGGER = LogFactory.getLog(PositionTplApplicationscopeEdit.class);
    private static final String ADD = "add";
    private static final String DELETE = "delete";
    private static final String EXADD = "exadd";
    private static final String EXDELETE = "exdelete";
    private static final String ADVCONBARITEMAP21 = "advconbaritemap21";
    /**
     * 组织查询权限
     */
    private HasPermOrgResult hasPermOrgResult;
    /**
     * KEY
     */
    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";

    /**
     * Hooks tab switching, both org pickers and the confirm button; without the btnok click
     * listener neither beforeClick nor click would run for it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听页签切换。
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 获取基础资料控件的对象。
        BasedataEdit exceptionadminorg = getView().getControl("exceptionadminorg");
        BasedataEdit adminorg = getView().getControl("adminorg");
        // 注册F7选择前监听。
        adminorg.addBeforeF7SelectListener(this);
        exceptionadminorg.addBeforeF7SelectListener(this);
        Button btnok = getView().getControl("btnok");
        btnok.addClickListener(this);
    }

    /**
     * Blocks adding entry rows when several templates are selected but no mode is chosen, because
     * the mode decides whether rows append or overwrite.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // 新增分录操作
        if (source instanceof NewEntry) {
            // The caller passes the selected template ids as a JSONArray; a null or single-element
            // array skips this check.
            JSONArray positiontplIds = (JSONArray) getView().getFormShowParameter().getCustomParam("positiontplId");
            // 多条数据操作,下面处理
            if (positiontplIds != null && positiontplIds.size() > 1) {
                Object radiogroupfield = getModel().getValue("radiogroupfield");
                // 未选择设置模式时不允许新增
                if (radiogroupfield == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u9009\u4e2d\u591a\u6761\u6570\u636e\uff0c\u8bf7\u9009\u62e9\u8bbe\u7f6e\u6a21\u5f0f\u3002", "PositionTplApplicationscopeEdit_2",
                            "hrmp-hbpm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Panel visibility depends on template count: one template shows "flexpanelap1" and preloads
     * its data, while none or several show "flexpanelap", which holds the mode selector.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 只选中一条岗位模版时，回填其已有的适用范围和例外范围。
        JSONArray positiontplIds = (JSONArray) getView().getFormShowParameter().getCustomParam("positiontplId");
        if (positiontplIds != null && positiontplIds.size() == 1) {
            getView().setVisible(Boolean.FALSE, "flexpanelap");
            getView().setVisible(Boolean.TRUE, "flexpanelap1");
            setSingleApplicationScopeInfo(positiontplIds);
        } else {
            // 多条数据操作,下面处理
            getView().setVisible(Boolean.TRUE, "flexpanelap");
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }
    }

    /**
     * The form opens on the application tab, so only its add/delete buttons are shown initially,
     * matching tabSelected's "tabpageap" branch.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        view.setVisible(Boolean.TRUE, new String[]{ADD, DELETE});
        view.setVisible(Boolean.FALSE, new String[]{EXADD, EXDELETE, ADVCONBARITEMAP21});
    }

    /**
     * Any tab key other than the two handled leaves button visibility unchanged.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (tabKey.equals("tabpageap")) {
            getView().setVisible(Boolean.TRUE, new String[]{ADD, DELETE});
            getView().setVisible(Boolean.FALSE, new String[]{EXADD, EXDELETE, ADVCONBARITEMAP21});
        } else if (tabKey.equals("tabpageap1")) {
            getView().setVisible(Boolean.FALSE, new String[]{ADD, DELETE});
            getView().setVisible(Boolean.TRUE, new String[]{EXADD, EXDELETE, ADVCONBARITEMAP21});
        }
    }

    /**
     * 查询岗位模版
     */
    private List<DynamicObject> getPositionTplInfo(JSONArray positiontplIds) {
        // Loads only the id, both scope entries and issetscope; click later updates these same
        // objects, so fields not listed here are not part of what it saves.
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positiontpl");
        QFilter qFilter = new QFilter("id", "in", positiontplIds);
        DynamicObject[] query = hrBaseServiceHelper.query("id,applicationscope.adminorg,applicationscope.containssubordinate,exceptionscope.exceptionadminorg,exceptionscope.excontainssubordinate,issetscope", qFilter.toArray());
        return Arrays.asList(query);
    }

    /**
     * 单条数据操作
     */
    private void setSingleApplicationScopeInfo(JSONArray positiontplIds) {
        // Copies each stored scope row into a new dialog entry row, so the user edits a copy
        // rather than the template directly.
        List<DynamicObject> positionTplInfo = getPositionTplInfo(positiontplIds);
        if (positiontplIds != null && !positiontplIds.isEmpty()) {
            DynamicObject positionTpl = positionTplInfo.get(0);

            DynamicObjectCollection applicationscope = positionTpl.getDynamicObjectCollection("applicationscope");
            DynamicObjectCollection exceptionscope = positionTpl.getDynamicObjectCollection("exceptionscope");

            applicationscope.forEach(temp -> {
                int row = getModel().createNewEntryRow("applicationscope");
                // 适用组织
                Object adminorg = temp.get("adminorg");
                // 包含下属
                Object containssubordinate = temp.get("containssubordinate");
                getModel().setValue("adminorg", adminorg, row);
                getModel().setValue("containssubordinate", containssubordinate, row);
            });
            exceptionscope.forEach(temp -> {
                int row = getModel().createNewEntryRow("exceptionscope");
                Object exceptionadminorg = temp.get("exceptionadminorg");
                Object excontainssubordinate = temp.get("excontainssubordinate");
                getModel().setValue("exceptionadminorg", exceptionadminorg, row);
                getModel().setValue("excontainssubordinate", excontainssubordinate, row);
            });
        } else {
            return;
        }

    }

    /**
     * All three inputs are read up front, with dailogIdsAndSubOrgIds holding the dialog's
     * application orgs plus expanded subordinates; both picker branches reuse that list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 技术标识
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // 适用组织分录
        DynamicObjectCollection dailogApplicationscope = this.getModel().getEntryEntity("applicationscope");
        JSONArray positiontplIds = (JSONArray) getView().getFormShowParameter().getCustomParam("positiontplId");

        // 查询所有的包含下级，,并返回它们的下级
        List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(dailogApplicationscope, "adminorg.id", "containssubordinate");

        Object radiogroupfield = this.getModel().getValue("radiogroupfield");
        if ("adminorg".equals(fieldKey)) {

            // The custom parameters are written onto this dialog's own show parameter and cached
            // so the HR permission check of the picker sees them on later requests.
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String customHREntityNumber = "hbpm_applicationscope";
            formShowParameter.setCustomParam("customHREntityNumber", customHREntityNumber);
            formShowParameter.setCustomParam("customHRPermItemId", "3R3JCAUEPPO9");
            // 指定控制的字段是父字段还是子字段？可以不设置。默认为子字段（即本字段）。
            formShowParameter.setCustomParam("custom_parent_f7_prop", "adminorg");
            this.getView().cacheFormShowParameter();
            // 综合查询方案 适用组织时 排除已选的和下级

            if (radiogroupfield == null || "2".equals(radiogroupfield)) {
                QFilter qFilter = new QFilter("id", "not in", dailogIdsAndSubOrgIds);
                LOGGER.info("PositionTplApplicationscopeEdit exceptionadminorg filter orgIds :{}", dailogIdsAndSubOrgIds.toString());

                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
            // First permission layer: orgs from the page-cached permission result, applied only
            // when the user lacks all-org access.
            HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghrf7", permOrgResult.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }
            // Second permission layer from the hrcs service, matched on "boid"; a null result adds
            // no filter, and both layers are ANDed with the exclusion filter.
            AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgsF7",
                    new Object[]{RequestContext.get().getCurrUserId(), "homs", "hbpm_applicationscope", "3R3JCAUEPPO9", "adminorg", Maps.newHashMapWithExpectedSize(0)});
            if (permResult != null && !permResult.isHasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", permResult.getHasPermOrgs()));
            }
        } else if ("exceptionadminorg".equals(fieldKey)) {

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String customHREntityNumber = "hbpm_applicationscope";
            formShowParameter.setCustomParam("customHREntityNumber", customHREntityNumber);
            formShowParameter.setCustomParam("customHRPermItemId", "3R3JCAUEPPO9");
            // 指定控制的字段是父字段还是子字段？可以不设置。默认为子字段（即本字段）。
            formShowParameter.setCustomParam("custom_parent_f7_prop", "exceptionadminorg");
            this.getView().cacheFormShowParameter();

            // 查询所有的包含下级，,并返回它们的下级
            DynamicObjectCollection exceptionscope = this.getModel().getEntryEntity("exceptionscope");
            // Orgs already in the exception entry, plus subordinates of rows flagged
            // excontainssubordinate, are candidates for exclusion.
            List<Long> exDailogIdsAndSubOrgIds = getSubOrgIds(exceptionscope, "exceptionadminorg.id", "excontainssubordinate");
            QFilter excludeQFilter = new QFilter("id", "not in", exDailogIdsAndSubOrgIds);
            LOGGER.info("PositionTplApplicationscopeEdit exceptionadminorg filter orgIds :{}", dailogIdsAndSubOrgIds.toString());
            // 选中的多个模版
            List<DynamicObject> positionTplInfo = getPositionTplInfo(positiontplIds);
            // 综合查询方案 例外组织时，例外组织范围要包含在 适用组织范围 内部。
            if (radiogroupfield == null || "2".equals(radiogroupfield)) {
                // 综合的时候 有1.逐一分配 2. 综合查询方案
                beforeF7SelectEvent.getCustomQFilters().add(excludeQFilter);

            } else {
                // 逐一分配
                // 把 所有的分录，加上 它们的包含下级，加入到 适用组织范围中 进行取交集。
                List<Long> applicationscopeOrgIds = new ArrayList<>(16);
                positionTplInfo.forEach(temp -> {
                    // 适用组织范围
                    DynamicObjectCollection applicationscope = temp.getDynamicObjectCollection("applicationscope");
                    // 查询包含下级的，并返回下级
                    List<Long> subOrgIds = getSubOrgIds(applicationscope, "adminorg.id", "containssubordinate");
                    applicationscopeOrgIds.addAll(subOrgIds);
                });
                // This mutates the list built at the start of the method; it is rebuilt on each
                // call, so the growth does not persist.
                dailogIdsAndSubOrgIds.addAll(applicationscopeOrgIds);

            }
            // 例外组织只能从适用组织范围（含下级）中选择。
            QFilter qFilter = new QFilter("id", "in", dailogIdsAndSubOrgIds);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            // 权限过滤
            HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                QFilter baseDataFilter = PermHelper.getBaseDataFilter("haos_adminorghrf7", permOrgResult.getHasPermOrgs());
                beforeF7SelectEvent.getCustomQFilters().add(baseDataFilter);
            }
            AuthorizedOrgResult permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgsF7",
                    new Object[]{RequestContext.get().getCurrUserId(), "homs", "hbpm_applicationscope", "3R3JCAUEPPO9", "exceptionadminorg", Maps.newHashMapWithExpectedSize(0)});
            if (permResult != null && !permResult.isHasAllOrgPerm()) {
                beforeF7SelectEvent.addCustomQFilter(new QFilter("boid", "in", permResult.getHasPermOrgs()));
            }

        }
    }

    /**
     * Validation before the save in click; every failure shows a tip (except the permission one,
     * which is an error), usually logs it through addOperateLog, and cancels the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control button = (Control) evt.getSource();
        String key = button.getKey();
        if (key.equals("btnok")) {
            // 鉴权【新增】
            boolean checkAuth = authOperationPermission();
            if (!checkAuth) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u60a8\u6ca1\u6709\u201c\u65b0\u589e\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "PositionTplApplicationscopeEdit_6", "hrmp-hbpm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String radiogroupfield = (String) getModel().getValue("radiogroupfield");
            JSONArray positiontplIds = (JSONArray) getView().getFormShowParameter().getCustomParam("positiontplId");
            DynamicObjectCollection applicationscope = this.getModel().getEntryEntity("applicationscope");
            DynamicObjectCollection exceptionscope = this.getModel().getEntryEntity("exceptionscope");
            String confirm = ResManager.loadKDString("\u786e\u8ba4", "PositionTplApplicationscopeEdit_5", "hrmp-hbpm-formplugin", new Object[0]);

            // Containment is checked for a single template or mode "2", where dialog rows replace
            // stored ones; mode "1" relies on the picker filter instead.
            if ((positiontplIds != null && positiontplIds.size() == 1) || "2".equals(radiogroupfield)) {
                // 例外组织需要判断是否在适用组织范围内
                // 获取新增框定义的 组织
                List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(applicationscope, "adminorg.id", "containssubordinate");
                // 例外组织的 ID set
                Set<Long> exceptionIds = exceptionscope.stream().map(temp -> temp.getLong("exceptionadminorg.id")).collect(Collectors.toSet());
                // 例外组织不在适用组织范围内时报错。
                if (!dailogIdsAndSubOrgIds.containsAll(exceptionIds)) {
                    String errorMsg = ResManager.loadKDString("\u201c\u4f8b\u5916\u7ec4\u7ec7\u201d\u9700\u5728\u9002\u7528\u7ec4\u7ec7\u8303\u56f4\u5185\u3002", "PositionTplApplicationscopeEdit_0", "hrmp-hbpm-formplugin", new Object[0]);
                    this.getView().showTipNotification(errorMsg);
                    addOperateLog(confirm, errorMsg);
                    evt.setCancel(true);
                    return;
                }
            }
            String errorMsg = "";
            // 逐一分配
            if ("1".equals(radiogroupfield)) {
                if ((applicationscope.size() == 0) && (exceptionscope.size() == 0)) {
                    errorMsg = ResManager.loadKDString("\u8bf7\u81f3\u5c11\u6dfb\u52a0\u4e00\u884c\u6570\u636e\u3002", "PositionTplApplicationscopeEdit_1", "hrmp-hbpm-formplugin", new Object[0]);
                    addOperateLog(confirm, errorMsg);

                    this.getView().showTipNotification(errorMsg);
                    evt.setCancel(true);
                    return;
                }

            } else if (applicationscope.size() == 0) {
                errorMsg = ResManager.loadKDString("\u8bf7\u81f3\u5c11\u6dfb\u52a0\u4e00\u884c\u6570\u636e\u3002", "PositionTplApplicationscopeEdit_1", "hrmp-hbpm-formplugin", new Object[0]);
                addOperateLog(confirm, errorMsg);
                this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
                return;
            }

            // Several templates with no mode chosen are rejected here as a second guard after
            // beforeDoOperation.
            if (positiontplIds != null && positiontplIds.size() > 1 && getModel().getValue("radiogroupfield") == null && errorMsg.equals("")) {
                errorMsg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u9009\u4e2d\u591a\u6761\u6570\u636e\uff0c\u8bf7\u9009\u62e9\u8bbe\u7f6e\u6a21\u5f0f\u3002", "PositionTplApplicationscopeEdit_2", "hrmp-hbpm-formplugin", new Object[0]);
                addOperateLog(confirm, errorMsg);
                this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
                return;
            }
            // Rows added but left without an org cancel the save, so no scope row with a null org
            // reaches click.
            boolean adminorg = applicationscope.stream().filter(temp -> temp.get("adminorg") == null).findFirst().isPresent();
            boolean exceptionAdminorg = exceptionscope.stream().filter(temp -> temp.get("exceptionadminorg") == null).findFirst().isPresent();
            if (adminorg || exceptionAdminorg) {
                errorMsg = ResManager.loadKDString("\u5206\u5f55\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "PositionTplApplicationscopeEdit_3", "hrmp-hbpm-formplugin", new Object[0]);
                addOperateLog(confirm, errorMsg);
                this.getView().showTipNotification(errorMsg);
                evt.setCancel(true);
                return;
            }
            // Sends the application row count to the parent before click performs the save.
            this.getView().returnDataToParent(applicationscope.size());

        }

    }

    /**
     * Runs only when beforeClick did not cancel; reloads the templates and writes the dialog
     * entries into each of them.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String button = source.getKey();
        if (button.equals("btnok")) {
            IDataModel model = this.getModel();
            JSONArray positiontplIds = (JSONArray) getView().getFormShowParameter().getCustomParam("positiontplId");
            // 选中的岗位模版
            List<DynamicObject> positionTplInfo = getPositionTplInfo(positiontplIds);
            // 适用组织
            DynamicObjectCollection applicationscope = model.getEntryEntity("applicationscope");
            // 例外组织
            DynamicObjectCollection exceptionscope = model.getEntryEntity("exceptionscope");
            // 设置模式
            String radiogroupfield = (String) model.getValue("radiogroupfield");
            // 循环所有的岗位模版
            positionTplInfo.forEach(tpl -> {

                DynamicObjectCollection tplApplicationscope = tpl.getDynamicObjectCollection("applicationscope");
                DynamicObjectCollection tplExceptionscope = tpl.getDynamicObjectCollection("exceptionscope");

                // 模式不为“1”时覆盖原有数据，模式为“1”时在原有数据上追加
                if (!"1".equals(radiogroupfield)) {
                    tplApplicationscope.removeAll(tplApplicationscope);
                    tplExceptionscope.removeAll(tplExceptionscope);
                }
                // 循环窗体填写的数据，填入属性字段
                DynamicObjectType applicationscopeDyType = tplApplicationscope.getDynamicObjectType();

                applicationscope.forEach(temp -> {
                    DynamicObject dynamicObject = new DynamicObject(applicationscopeDyType);
                    // 适用组织
                    Object adminorg = temp.get("adminorg");
                    dynamicObject.set("adminorg", adminorg);
                    Object containssubordinate = temp.get("containssubordinate");
                    dynamicObject.set("containssubordinate", containssubordinate);
                    tplApplicationscope.add(dynamicObject);
                });

                DynamicObjectType exceptionscopeDyType = tplExceptionscope.getDynamicObjectType();

                exceptionscope.forEach(temp -> {
                    DynamicObject dynamicObject = new DynamicObject(exceptionscopeDyType);
                    Object exceptionadminorg = temp.get("exceptionadminorg");
                    dynamicObject.set("exceptionadminorg", exceptionadminorg);
                    Object excontainssubordinate = temp.get("excontainssubordinate");
                    dynamicObject.set("excontainssubordinate", excontainssubordinate);
                    tplExceptionscope.add(dynamicObject);
                });

            });

            // 把是否设置管控范围，设置为是
            positionTplInfo.forEach(temp -> temp.set("issetscope", "1"));
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbpm_positiontpl");
            DynamicObject[] dynamicObjects = positionTplInfo.toArray(new DynamicObject[positionTplInfo.size()]);
            // One batch update persists all templates; then the parent is notified, receives a
            // form action so it can refresh, and the dialog closes.
            hrBaseServiceHelper.update(dynamicObjects);
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f", "PositionTplApplicationscopeEdit_4", "hrmp-hbpm-formplugin", new Object[0]));
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();

        }
    }

    /**
     * 查询所有组织,并包含下级组织
     */
    private List<Long> getSubOrgIds(DynamicObjectCollection dailogApplicationscope, String adminorgFieldName, String containSubFieldName) {
        List<Long> containsSubOrgIds = new ArrayList<>(dailogApplicationscope.size());
        List<Long> result = new ArrayList<>(dailogApplicationscope.size());
        dailogApplicationscope.forEach(temp -> {
            if (temp.getBoolean(containSubFieldName)) {
                containsSubOrgIds.add(temp.getLong(adminorgFieldName));
            } else {
                result.add(temp.getLong(adminorgFieldName));
            }
        });
        // Called even when no row is flagged, so an empty id list reaches the service.
        List<Map<String, Long>> maps = HaosMServiceHelper.queryAllSubOrg(containsSubOrgIds, HRDateTimeUtils.truncateDate(new Date()));
        List<Long> contailsOrg = maps.stream().map(temp -> temp.getOrDefault("orgId", 0L)).collect(Collectors.toList());
        result.addAll(contailsOrg);
        return result;
    }

    /**
     * 权限 鉴权
     */
    public boolean authOperationPermission() {
        HRBaseServiceHelper servicehelper = new HRBaseServiceHelper("perm_permitem");
        DynamicObject query = servicehelper.queryOne(new QFilter[]{new QFilter("number", "=", "QXX0002")});
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        return query == null ? true : PermissionServiceHelper.hasSpecificPerm(RequestContext.get().getCurrUserId(), appId,
                "hbpm_positiontpl", query.getString("id"));

    }

    /**
     * 获取组织查询权限，存入缓存
     */
    public HasPermOrgResult getPermOrgResult() {
        if (hasPermOrgResult == null) {
            String orgPermString = getPageCache().get(ORG_PERM_CACHE_KEY);
            // 缓存中没有数据时查询并缓存
            if (orgPermString == null) {
                hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21",
                        getAppId(), getEntityName(), "3R3JCAUEPPO9", false);
                // The cast assumes the service returns HasPermOrgResultImpl, which offers the
                // serialization used for the cache.
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl) hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // Each element read back from the cache is turned into a Long through its
                    // string form before the list is handed to PermHelper.
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
        }
        return hasPermOrgResult;
    }

    /**
     * 权限实体
     *
     * @return String
     */
    public String getEntityName() {
        return this.getView().getFormShowParameter().getFormId();
    }

    /**
     * 权限应用
     *
     * @return String
     */
    public String getAppId() {
        return this.getView().getFormShowParameter().getCheckRightAppId();
    }

    /**
     * 记录操作日志
     *
     * @param opName 操作名称
     * @param opDesc 操作描述
     */
    private void addOperateLog(String opName, String opDesc) {
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfo.setBizAppID("homs");
        appLogInfo.setBizObjID("hbpm_applicationscope");
        appLogInfo.setOpName(opName);
        appLogInfo.setOpDescription(opDesc);
        appLogInfo.setStatus("1");
        service.addLog(appLogInfo);

    }

}
