/*
 * Lists the positions of one job and opens the position view page when a row link is clicked. The
 * job id comes from the custom parameter currentObjectPKId as a string. Without that parameter the
 * list is not narrowed by job, but it still shows only enabled, non-standard positions.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;

/**
 * 职务下的编制列表插件
 */
public final class PositionUnderJobListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        final IFormView view = this.getView();
        final FormShowParameter formShowParameter = view.getFormShowParameter();
        if (Objects.nonNull(formShowParameter.getCustomParam("currentObjectPKId"))) {
            // The parameter is cast to String and must parse as a long, or the filter setup fails.
            final Long job = Long.parseLong((String) formShowParameter.getCustomParam("currentObjectPKId"));
            setFilterEvent.getQFilters().add(new QFilter("job.id", "=", job));
        }
        // 过滤停用编制
        setFilterEvent.getQFilters().add(new QFilter("enable", "=", "1"));
        setFilterEvent.getQFilters().add(new QFilter("isstandardpos", "=", "0"));
    }

    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // Default link handling is cancelled so that only the view page opened below appears,
        // keyed by the focused row's primary key with no date and no extra parameters.
        args.setCancel(true);
        final BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        IPositionHrServiceApplication.getInstance().openPositionViewPage(this.getView(),
                Long.parseLong(list.getFocusRowPkId().toString()), null, null);
    }
}
