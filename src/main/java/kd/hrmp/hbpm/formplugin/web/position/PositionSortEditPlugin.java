/*
 * Backs a position-ordering form: when data is bound it loads the positions of the organizations
 * passed in by the calling page, ordered by the configured sort rule, into the "entryentity" grid.
 * Toolbar buttons move grid rows to the top or bottom, and toggling "isshowdisabled" rebuilds the
 * grid with or without disabled positions. After a successful "saveindex" operation, the success
 * flag is returned to the parent page. Before binding, a prompt text from the hrcs service is
 * placed in the "htmlap" control.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.position.models.PositionSortRuleDto;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionSortUtils;

/**
 * 描述 岗位编排插件
 *
 */
public final class PositionSortEditPlugin extends HRDataBaseEdit {
    /**
     * Columns fetched for each position; initEntryData copies most of them one by one into the
     * matching entry fields.
     */
    private static final String selectFields = "id,number,name,parent.id,adminorg.id,adminorg.boid,establishmentdate,isleader,positiontype.id,enable,countryregion.id," +
            "city.id,workplace.id,posorientation,posstandard,posduty";

    @Override
    public void registerListener(EventObject e) {
      // Without this registration, itemClick would not receive the btnsetbottom and btnsettop
      // clicks from the "advcontoolbarap" toolbar.
      this.addItemClickListeners("advcontoolbarap");
      super.registerListener(e);

    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // The key is lower-cased so the match ignores case; any other key goes only to
        // super.itemClick.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "btnsetbottom":
                // 置底
                this.setButtom();
                break;
            case "btnsettop":
                // 置顶
                this.setTop();
                break;

        }
        super.itemClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {

        String fieldKey = args.getProperty().getName();
        if (fieldKey.equals("isshowdisabled")) {
            // 切换是否显示禁用岗位后重新加载分录
            this.getModel().deleteEntryData("entryentity");
            this.refreshByDisabled((Boolean)this.getModel().getValue("isshowdisabled"));
        }

    }

    /**
     * 置顶
     */
    private void setTop() {

        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        setEntryTop.invokeOperation();
    }

    /**
     * 置底
     */
    private void setButtom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * 是否显示禁用岗位  刷新处理
     * @param isshowdisabled 是否显示禁用岗位
     */
    private void refreshByDisabled(boolean isshowdisabled) {
        this.initEntryData(isshowdisabled);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
       // The first load always hides disabled positions, whatever the checkbox shows.
       this.initEntryData(false);
    }

    /**
     * 加载初始化
     */
    private void initEntryData(boolean isshowdisabled) {

        //点击岗位排序 入参
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The organization ids come from the "selectRowIds" custom parameter set by the page that
        // opened this form.
        List<Long> orgIds = (List)formShowParameter.getCustomParam("selectRowIds");

        // The rule's sort fields fix the query order, and rows are appended in that same order.
        PositionSortRuleDto positionSortRuleDto = PositionSortUtils.getPositionSortRuleDto();
        DynamicObject[] dynamicObjects = PositionQueryRepository.getInstance().queryPositionInfoByBoId(selectFields, orgIds, positionSortRuleDto.getSortFields());

        if (null != dynamicObjects && dynamicObjects.length > 0){
            DynamicObjectCollection entryRows = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            // The existing rows are cleared so that a reload replaces them instead of adding
            // duplicates.
            entryRows.clear();
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Skips a position whose "enable" equals "0" unless disabled positions are shown;
                // for example, with isshowdisabled false a record with "0" is skipped and one with
                // "1" is kept.
                if(!isshowdisabled && dynamicObject.get("enable").equals("0")){
                    continue;
                }
                DynamicObject entryRow = entryRows.addNew();
                // The entry references the whole queried position object, not only its id.
                entryRow.set("position",dynamicObject);
                entryRow.set("parent",dynamicObject.get("parent"));
                entryRow.set("adminorg",dynamicObject.get("adminorg"));
                entryRow.set("establishmentdate",dynamicObject.get("establishmentdate"));
                entryRow.set("isleader",dynamicObject.get("isleader"));
                entryRow.set("positiontype",dynamicObject.get("positiontype"));
                entryRow.set("enable",dynamicObject.get("enable"));
                entryRow.set("countryregion",dynamicObject.get("countryregion"));
                entryRow.set("city",dynamicObject.get("city"));
                entryRow.set("workplace",dynamicObject.get("workplace"));
                entryRow.set("posorientation",dynamicObject.get("posorientation"));
                entryRow.set("posstandard",dynamicObject.get("posstandard"));
                entryRow.set("posduty",dynamicObject.get("posduty"));

            }
            // The collection was changed directly, so the model's entry cache is refreshed to
            // include the new rows.
            this.getModel().updateEntryCache(entryRows);
        }
        // This runs even when the query found nothing, so the grid redraws in its emptied state.
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful "saveindex" returns data; failed saves and other operations leave the
        // parent untouched.
        if(args.getOperateKey().equals("saveindex") && args.getOperationResult().isSuccess()) {
            // 保存成功后将结果返回父页面
            this.getView().returnDataToParent(args.getOperationResult().isSuccess());
        }
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        this.setTips();
    }

    private void setTips() {
        // Asks the hrcs service for the prompt content of panel "flexpanelap5" on
        // "hbpm_positionsort", passing the current data entity.
        List<String> tipsStr = (List)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptContent", new Object[]{"hbpm_positionsort", "flexpanelap5", this.getModel().getDataEntity()});
        if (!CollectionUtils.isEmpty(tipsStr)) {
            Html label = this.getControl("htmlap");
            String tip = tipsStr.get(0);
            // Only the first string is used, cut before its first "</p>"; for example
            // "<p>A</p><p>B</p>" becomes "<p>A".
            tip = tip.split("</p>")[0];
            label.setConent(tip);
        }

    }
}
