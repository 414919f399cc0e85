/*
 * Lists the positions under one admin org as of a chosen date and opens a position view when a row
 * link is clicked. The date comes from searchdate in the customvariables parameter. setFilter uses
 * it to pick the historical version filter, beforePackageData uses it to resolve adminorg and
 * parent values for that date through PositionHisQueryPageUtil, and the link handler passes it to
 * the view page. preOpenForm marks the page as a version list page, and rows are sorted by
 * isleader ascending, then index, then number.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 机构下的编制列表插件
 */
public final class PositionUnderOrgListPlugin extends HRDataBaseList {

    private static final Log logger = LogFactory.getLog(PositionUnderOrgListPlugin.class);
    public static String ORDER_BY = "isleader asc,index asc,number asc";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // hisPage tells the HR base list that this page shows historical versions.
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
    }

    /**
     * 列表默认过滤停用编制
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only the first filter column named enable gets the default "1", so the list opens
        // showing enabled positions; if no such column exists, nothing changes.
        args.getCommonFilterColumns().stream()
                .filter(filterColumn -> "enable".equals(filterColumn.getFieldName()))
                .findAny()
                .ifPresent(filterColumn -> filterColumn.setDefaultValue("1"));
    }

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        final IFormView view = this.getView();
        final FormShowParameter formShowParameter = view.getFormShowParameter();
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        if (Objects.nonNull(formShowParameter.getCustomParam("currentObjectPKId"))) {
            // The org id arrives as a string and must parse as a long.
            final Long adminorg = Long.parseLong((String) formShowParameter.getCustomParam("currentObjectPKId"));
            qFilters.add(new QFilter("adminorg.id", "=", adminorg));
        }
        final Map<String, String> maps
                = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("customvariables");
        // Without customvariables the filter uses the current time; a non-empty map replaces it
        // with the parsed searchdate, which may come back null.
        Date date = new Date();
        if (!CollectionUtils.isEmpty(maps)) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        QFilter hisFilter = PositionUtils.getHisFilter(date);
        // When no history filter can be built for the date, only current-version rows are shown
        // instead.
        if(Objects.nonNull(hisFilter)){
            qFilters.add(hisFilter);
        }else{
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // Both enabled and disabled rows pass this filter, so the common filter's default of "1"
        // is what hides disabled positions until the user changes it.
        qFilters.add(new QFilter("enable", "in", new String[]{"1", "0"}));
        setFilterEvent.getQFilters().add(new QFilter("isstandardpos", "=", "0"));
        setFilterEvent.setOrderBy(ORDER_BY);
    }

    /**
     * 加入列表前
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // Every column keyed number or name is fixed; all other columns keep their settings.
        for (IListColumn iListColumn : columns) {
            // 固定编码和名称列
            if ("number".equals(iListColumn.getListFieldKey())
                    || "name".equals(iListColumn.getListFieldKey())) {
                iListColumn.setFixed(true);
            }
        }
    }

    /**
     * 点击链接
     */
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        args.setCancel(true);
        final Map<String, String> maps = (Map<String, String>)this.getView().getFormShowParameter()
                .getCustomParam("customvariables");
        // Unlike setFilter, the date stays null when no customvariables are passed, so the view
        // page receives null rather than the current time.
        Date date = null;
        if (maps != null) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        final BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        IPositionHrServiceApplication.getInstance().openPositionViewPage(this.getView(),
                Long.parseLong(list.getFocusRowPkId().toString()), date, null);
    }

    /**
     * 列表数据
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        final Map<String, String> maps
                = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("customvariables");
        // The current time is used when no variables are given; a non-empty map replaces it with
        // the parsed searchdate.
        Date date = new Date();
        if (!CollectionUtils.isEmpty(maps)) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        // The date is null only when formatDate returned null for searchdate, and in that case the
        // page data is left as queried.
        if(Objects.nonNull(date)){
            PositionHisQueryPageUtil.batchPositionHisList("adminorg,parent", pageData, date);
        }
    }
}
