/*
 * Drives a position picker list that sits beside an administrative-organization tree and can
 * switch between a standard-position view and an actual-position view. setViewStdPos picks the
 * view from the caller's custom parameters, the model's viewstdpos field, or whether each kind of
 * data exists. It shows or hides the left tree panel to match and stores the choice as "1" or "0"
 * under the page-cache key viewstdpos. beforeBindData and propertyChanged call it, and the column
 * setup, operation post-processing, node-click filter and root filter all read that cache entry
 * later. setIsHisTree must run before the tree is built, so that the shared orgTreeModel knows
 * whether to load historical organization versions; that flag also decides which node id a row
 * click resolves to.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.impl.PosAndStdPosCommonService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

/**
 * @Description: 岗位的默认政策以组织树了列表为主体，支持历史模型
 */
public final class PositionF7TreeList extends PositionOrgTreeList {

    private static final Log logger = LogFactory.getLog(PositionF7TreeList.class);
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only showBasedata "1" replaces the caption with the localized standard-position title;
        // any other value, or none, keeps the caption set by the parent.
        String showBasedata = (String) e.getFormShowParameter().getCustomParam("showBasedata");
        if("1".equals(showBasedata)){
            e.getFormShowParameter().setCaption(ResManager.loadKDString("标准岗位","PositionF7TreeList_0", "hrmp-hbpm-formplugin",new Object[0]));
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        setIsHisTree();
    }

    @Override
    public void initializeTree(EventObject eventObject) {
        // Sets the history flag before super.initializeTree so that the parent builds the tree
        // with the right mode; initialize sets it as well, so either entry path sees the flag.
        setIsHisTree();
        super.initializeTree(eventObject);
    }

    /**
     * Does not call super, so the parent's column handling never runs here; columns are replaced
     * only for the F7 list entity.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 通用F7界面岗位列表字段按视图态单独设置
        setListColumnsWhenCommonF7(args);
    }

    /**
     * Leaves the default columns untouched unless the list entity is hbpm_posorgtreelistf7.
     * Otherwise a cached "1" selects the hbpm_stposition columns, and anything else, including a
     * flag not yet cached, selects the hbpm_positionhrf7 columns.
     */
    private void setListColumnsWhenCommonF7(BeforeCreateListColumnsArgs args){
        String listEntityId = this.getView().getEntityId();
        if(!HRStringUtils.equals(listEntityId, "hbpm_posorgtreelistf7")){
            return;
        }
        String entityId;
        // 如果这个变量为1 表示打开的界面是标准岗位的视图 为0 表示打开的界面是实有岗位的视图态
        if(HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))){
            entityId = "hbpm_stposition";
        }else{
            entityId = "hbpm_positionhrf7";
        }
        List<ListColumn> listColumns = PosAndStdPosCommonService.getListColumnByEntityId(entityId);
        // Clears first so that the list holds exactly the chosen entity's columns and none of the
        // defaults.
        args.getListColumns().clear();
        args.getListColumns().addAll(listColumns);
    }

    /**
     * Any field change recomputes the view flag. In the standard view the list only reruns
     * refresh, because no tree node filters it. In the actual view the tree root is reloaded from
     * the model, pushed to the tree view, focused and clicked, so that the list is filtered again
     * through the refreshed root.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        //设置pageCache，标志此界面是否开标准岗位的视图态外其他的都视为打开实有岗位的视图态
        this.setViewStdPos();
        // 刷新岗位列表数据
        if(HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))){
            this.getView().invokeOperation("refresh");
        }else{
            final IListView iListView = (IListView)this.getView();
            final ITreeListView adminOrgTreeView = iListView.getTreeListView();
            ITreeModel treeModel = adminOrgTreeView.getTreeModel();
            TreeView treeView = adminOrgTreeView.getTreeView();
            String rootId = adminOrgTreeView.getTreeModel().getRoot().getId();
            // refreshNode can return null; the tree view is then left as it was and no click is
            // simulated.
            TreeNode treeNode = treeModel.refreshNode(rootId);
            if (treeNode != null) {
                treeView.updateNode(treeNode);
                treeView.focusNode(treeNode);
                // Simulates a click on the root (parent id, node id) so that buildNodeClickFilter
                // runs again for the new data.
                treeView.treeNodeClick(treeNode.getParentid(),rootId);
            }
        }

    }

    /***
     * 列表界面的打开视图为标准岗位的视图时，不执行父类的操作后处理
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //显示标准岗位则跳过父类处理
        if(HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))){
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }


    /**
     * 设置树节点点击的过滤条件
     * @param buildTreeListFilterEvent
     * @return
     */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // 当视图态为标准岗态时：不需要通过节点id进行过滤，返回空
        if(HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))){
            return null;
        }
        //平铺列表则不显示子组织岗位
        if(isShowStyleList()) {
            return null;
        }
        return super.buildNodeClickFilter(buildTreeListFilterEvent);
    }

    /**
     * Returns true on every call, whatever the view or show style.
     */
    @Override
    public boolean isInCludeChild() {
        return Boolean.TRUE;
    }

    /**
     * 按传入的行政组织过滤根组织树
     * @return
     */
    protected QFilter getBizRootTreeFilter(){
        // 当视图态为标准岗态时：不需要通过组织id进行过滤，返回空
        if(HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))){
            return null;
        }
        // The parameter may arrive as a number or a string: String.valueOf followed by
        // Long.parseLong turns both 100L and "100" into the filter adminorg.id = 100. A
        // non-numeric value throws NumberFormatException.
        Object adminOrgId = this.getView().getFormShowParameter().getCustomParam("adminorg.id");
        if (!HRObjectUtils.isEmpty(adminOrgId)) {
            return new QFilter("adminorg.id", "=",Long.parseLong(String.valueOf(adminOrgId)));
        } else {
            return null;
        }
    }
    

    /**
     * Gives effectdate only once the model has loaded data and null before that;
     * getCurNodeIdByRowClick uses it as the day for the history lookup.
     */
    protected Date getDateParam() {
        if (this.getModel().isDataLoaded()) {
            return (Date) this.getModel().getValue("effectdate");
        } else{
            return null;
        }
    }

    /***
     * 设置生效日期
     * @param e
     */
    @Override
    public void beforeBindData(final EventObject e) {
        //岗位首页内部打开岗位列表时设置视图态为实有岗位视图态或标准岗位视图态
        super.beforeBindData(e);
        // Runs after the parent's binding and before effectdate is filled, so the view flag and
        // the panel visibility are settled first.
        this.setViewStdPos();
        try{
            final String showEnableDate = (String) this.getView().getFormShowParameter().getCustomParam("showEnableDate");
            final String date = (String) this.getView().getFormShowParameter().getCustomParam("positionChartDate");
            // When showEnableDate is "1", effectdate is filled from the positionChartDate string
            // and then locked, so the user cannot change the date the caller fixed.
            if (HRStringUtils.isNotEmpty(showEnableDate) && HRStringUtils.equals("1", showEnableDate)) {
                this.getModel().setValue("effectdate", date);
                this.getView().setEnable(false, new String[] { "effectdate" });
            }
        }catch(Exception exception){
            // Any failure above is logged and rethrown as a business exception whose message
            // carries the current trace id, so the user's error can be matched to the log entry.
            logger.error(exception);
            String message = String.format(ResManager.loadKDString("当前系统出现异常；异常traceId：%1$s。",
                    "PositionF7TreeList_1", "hrmp-hbpm-formplugin",new Object[0]), TraceIdUtil.getCurrentTraceIdString());
            throw new KDBizException(new ErrorCode("beforeBindData", message), new Object[0]);
        }
    }

    /***
     * 设置岗位视图为标准岗位视图还是实有岗位视图
     * 标准岗位视图或平铺模式隐藏左侧默认政策面板
     */
    private void setViewStdPos(){
        // Precedence runs as follows. An explicit Boolean viewstdpos parameter wins and hides the
        // switch; without it the model field is used. showBasedata "1" forces the standard view,
        // and "0" or "1" hide the switch. Only with no explicit parameter and showBasedata "2"
        // does data existence decide. A viewstdpos parameter that is not a Boolean fails the cast.
        String listEntityId = this.getView().getEntityId();
        if(!HRStringUtils.equals(listEntityId, "hbpm_posorgtreelistf7")){
            return;
        }
        final Boolean viewstdposFromParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("viewstdpos");
        final String showBasedata = (String) this.getView().getFormShowParameter().getCustomParam("showBasedata");
        boolean viewstdpos;
        if(viewstdposFromParam == null){
            // 获取默认的
            viewstdpos = this.getModel().getDataEntity().getBoolean("viewstdpos");
        }else{
            // 获取从父参数延伸下来的
            viewstdpos = viewstdposFromParam;
            // The caller fixed the view, so the user is not offered the switch.
            this.getView().setVisible(false, new String[]{"poschooseflex"});
        }
        if("0".equals(showBasedata) || "1".equals(showBasedata)){
            this.getView().setVisible(false, new String[]{"poschooseflex"});
        }
        if("1".equals(showBasedata)){
            viewstdpos = true;
        }
        if(viewstdposFromParam == null && "2".equals(showBasedata)){
            // 可手动切换标准岗位和实有岗位(标准岗位和实有岗位都有数据时可切换)
            String havePositionDataCache = this.getView().getPageCache().get("havePositionData");
            boolean havePositionData;
            // Both existence checks are cached in the page cache as "1" or "0", so each repository
            // query runs at most once per page even though this method runs on every property
            // change.
            if(havePositionDataCache != null){
                havePositionData = HRStringUtils.equals(havePositionDataCache, "1");
            }else{
                //判断岗位数据是否初始化
                havePositionData = PositionQueryRepository.getInstance().existPosData();
                this.getView().getPageCache().put("havePositionData", havePositionData ? "1" : "0");
            }
            //判断标准岗位数据是否初始化
            String haveStdPositionDataCache = this.getView().getPageCache().get("haveStdPositionData");
            boolean haveStdPositionData;
            if(haveStdPositionDataCache != null){
                haveStdPositionData = HRStringUtils.equals(haveStdPositionDataCache, "1");
            }else{
                haveStdPositionData = PositionQueryRepository.getInstance().existStdPosData();
                this.getView().getPageCache().put("haveStdPositionData", haveStdPositionData ? "1" : "0");
            }
            // Example: positions exist but standard positions do not, so the switch is hidden and
            // the view is forced to actual (false). If neither exists, the switch stays visible
            // and the model's value is kept.
            if((havePositionData && haveStdPositionData) || (!havePositionData && !haveStdPositionData)){
                //如果岗位数据和标准岗位数据都有或者 都没有则可手动切换
                this.getView().setVisible(true, new String[]{"poschooseflex"});
            }else{
                //如果岗位数据和标准岗位数据有一个没有数据 此单据类型自动切换到有数据类型 没有必要展示切换按钮了 隐藏
                this.getView().setVisible(false, new String[]{"poschooseflex"});
                if(havePositionData){
                    viewstdpos = false;
                }else {
                    viewstdpos = true;
                }
            }
        }
        // Flat mode (showStyle "0") hides the left tree panel even in the actual-position view.
        if(viewstdpos || isShowStyleList()){
            // 视图态为标准岗态或者平铺模式：隐藏默认政策面板
            this.getView().setVisible(false, new String[]{"flexpanel_treebtn"});
            this.getView().setVisible(false, new String[]{"flexpanelap1"});
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, true);
        }else{
            // 视图态为实有岗态：显示默认政策面板
            this.getView().setVisible(true, new String[]{"flexpanel_treebtn"});
            this.getView().setVisible(true, new String[]{"flexpanelap1"});
            SplitContainer splitContainer = this.getView().getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.left, false);
        }
        // Written last, after every override above, so the cached value is always the view that
        // was finally applied.
        this.getView().getPageCache().put("viewstdpos", viewstdpos ? "1" : "0");
    }

    /**
     * An empty or missing queryDate leaves orgTreeModel's history flag as it was. "0" turns
     * history mode off, and any other non-empty value turns it on.
     */
    private void setIsHisTree(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String queryDate = (String)customParams.get("queryDate");
        if(StringUtils.isEmpty(queryDate)) {
            return;
        }
        if("0".equals(queryDate)){
            orgTreeModel.setHisTree(false);
        }else{
            orgTreeModel.setHisTree(true);
        }
    }

    /**
     * 在岗位下，查看岗位关系勾'包含已禁用'，不显示包含已禁用
     *
     * @param e
     */
    @Override
    public void afterBindData(final EventObject e) {
        // 如果源页面为岗位关系，则屏蔽掉包含已禁用
        if (this.getView().getParentViewNoPlugin() != null && HRStringUtils.equals("homs_positionrelation",this.getView().getParentViewNoPlugin().getFormShowParameter().getFormId())) {
            // Only a parent form of homs_positionrelation hides the include-disabled checkbox;
            // this override does not call super.afterBindData.
            this.getView().setVisible(false, new String[] {"isshowdisabled"});
        }
    }

    /**
     * 判断平铺模式
     * @return
     */
    private boolean isShowStyleList(){
        // Only showStyle "0" counts as flat; a missing or different value keeps the tree layout.
        String showStyle = (String) this.getView().getFormShowParameter().getCustomParams().get("showStyle");
        return "0".equals(showStyle);
    }

    /***
     * 行点击时返回所选岗位所属行政组织的树节点id：
     * 历史组织树返回组织历史实体id，否则返回组织boid
     *
     * @param evt 行点击事件
     */
    protected Long getCurNodeIdByRowClick(ListRowClickEvent evt) {
        // Reads the clicked position's organization boid, then maps it to a tree node id. Outside
        // history mode the boid itself is returned. In history mode, when isCurNowDate reports
        // true, the current organization's sourcevid is returned. Otherwise it takes the
        // non-current version with status to-be-effective or effective whose bsed to bsled range
        // contains the effect date. When nothing matches, it returns null.
        Long pkId = Long.valueOf(evt.getCurrentListSelectedRow().getPrimaryKeyValue().toString());
        HRBaseServiceHelper positionServiceHelper = new HRBaseServiceHelper("hbpm_positionhrf7");
        DynamicObject dyn = positionServiceHelper.queryOriginalOne("adminorg.id", pkId);
        //岗位选择对应的组织的boid
        long adminorgBoId = dyn.getLong("adminorg.id");
        //如果是历史组织，返回组织历史实体id，否则返回组织boid
        if(orgTreeModel.isHisTree()) {
            HRBaseServiceHelper adminorgServiceHelper = new HRBaseServiceHelper("haos_adminorg");
            if (isCurNowDate()){
                //当前生效日期为今天返回当前版本id
                DynamicObject adminOrgCurrent = adminorgServiceHelper.queryOriginalOne("id, sourcevid", adminorgBoId);
                if (adminOrgCurrent != null) {
                    return adminOrgCurrent.getLong("sourcevid");
                }
            }else {
                //查询组织boid属于生效日期的组织历史实体
                QFilter bofilter = new QFilter("boid", "=", adminorgBoId);
                QFilter iscurrentversion = new QFilter("iscurrentversion", "=", "0");
                QFilter datastatus = new QFilter("datastatus", "in", Arrays.asList(HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(), HisModelDataStatusEnum.EFFECTING.getStatus()));
                // Both bounds use the truncated effect date, so the range is inclusive by whole
                // day: a version ending that same day still matches, while one ending the day
                // before does not.
                QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(getDateParam()));
                QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(getDateParam()));
                DynamicObject adminOrgHis = adminorgServiceHelper.queryOriginalOne("id", new QFilter[]{bofilter, iscurrentversion, datastatus, bsedFilter, bsledFilter});
                if (adminOrgHis != null) {
                    return adminOrgHis.getLong("id");
                }
            }
            return null;
        }else {
            return adminorgBoId;
        }
    }
}
