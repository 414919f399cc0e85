/*
 * Filters and formats the mobile position list using the "viewstdpos" page cache flag set by the
 * F7 plugin. In the standard view only standard positions are listed and the admin org name column
 * is blanked. Otherwise, non-deleted actual positions are listed, ordered by org sort code and
 * then index.
 */
package kd.hrmp.hbpm.formplugin.web.position.mob;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

public final class PositionMobListPlugin extends HRDataBaseMobList {

    public void packageData(PackageDataEvent e) {
        String fieldName = ((ColumnDesc)e.getSource()).getKey();
        if (HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))
                && "adminorg.name".equals(fieldName)) {
            // Standard positions are listed without an org filter, so their admin org name is
            // shown empty.
            e.setFormatValue("");
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        if (HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))) {
            setFilterEvent.getQFilters().add(new QFilter("isstandardpos", "=", "1"));
        } else {
            setFilterEvent.getQFilters().add(new QFilter("isstandardpos", "=", "0"));
            setFilterEvent.getQFilters().add(new QFilter("isdeleted", "!=", "1"));
            String newOrderBy = "adminorg.sortcode, index asc";
            setFilterEvent.setOrderBy(newOrderBy);

        }
    }
}
