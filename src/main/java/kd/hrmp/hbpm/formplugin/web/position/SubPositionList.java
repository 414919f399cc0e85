/*
 * Lists the direct child positions of one position as of a chosen date, ordered by admin org id.
 * setFilter loads the current position from currentObjectPKId and keeps rows whose parent equals
 * its boid. It combines that with a history filter for searchdate, or today when none is given,
 * and excludes disabled rows. beforePackageData resolves adminorg values only when a searchdate is
 * given. Row links open the view page with an empty historyDate.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 下级编制
 */
public final class SubPositionList extends HRDataBaseList {

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        final String newOrderBy = "adminorg.id asc";
        // Any ordering set by the parent class is replaced, so rows are grouped by admin org id.
        setFilterEvent.setOrderBy(newOrderBy);
        final Object currentObjectPKId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        DynamicObject currentPos = new HRBaseServiceHelper("hbpm_positionhr").queryOne(currentObjectPKId);
        // If currentObjectPKId finds no position, -1 is used as the parent value in place of a
        // boid.
        long parentid = -1L;
        if (currentPos != null) {
            // Children are matched on the parent's boid rather than on the version row id loaded
            // here.
            parentid = currentPos.getLong("boid");
        }
        final List<QFilter> qFilters = setFilterEvent.getQFilters();
        final Map<String, String> maps = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("customvariables");
        Date date =null;
        if (Objects.nonNull(maps)) {
             date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        // A missing or unparseable searchdate falls back to today, so the history filter always
        // gets a date.
        if(date ==null){
            date =  HRDateTimeUtils.getNowDate();
        }
        qFilters.add(PositionUtils.getHisFilter(date));
        // Only rows whose enable value is exactly "0" are dropped; any other value passes.
        qFilters.add(new QFilter("enable", "!=", "0"));
        qFilters.add(new QFilter("parent", "=", parentid));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        final Map<String, String> maps = (Map<String, String>)this.getView().getFormShowParameter().getCustomParam("customvariables");
        // Unlike setFilter, there is no fallback to today here, so without a searchdate the page
        // data is left as queried.
        Date date = null;
        if (Objects.nonNull(maps)) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        if(Objects.nonNull(date)){
            PositionHisQueryPageUtil.batchPositionHisList("adminorg", pageData, date);
        }
    }

    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        args.setCancel(true);
        final BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        //设置打开历史版本
        final Map<String, Object> customParams = ImmutableMap.of("historyDate", "");
        IPositionHrServiceApplication.getInstance().openPositionViewPage(this.getView(),
                Long.parseLong(list.getFocusRowPkId().toString()), null, customParams);
    }
}
