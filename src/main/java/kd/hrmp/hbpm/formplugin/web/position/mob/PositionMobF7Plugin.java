/*
 * Drives a mobile F7 selection list for positions. It chooses between a standard-position view and
 * an actual-position view, using a custom parameter, the selected tab and cached checks of which
 * kinds of data exist. The choice is stored as "1" or "0" under the page cache key "viewstdpos",
 * which both this filter and the list plugin read. Changing the admin org or the tab re-applies
 * the choice and refreshes the list. When the form closes, the selected keys can be swapped for
 * boid or sourcevid, depending on queryDate and returnType, before the rows go back to the parent.
 */
package kd.hrmp.hbpm.formplugin.web.position.mob;

import java.util.EventObject;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;

public final class PositionMobF7Plugin extends HRDataBaseMobList implements TabSelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Without this registration tabSelected would never fire, and switching tabs would not
        // change the view.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The flag is worked out before data is bound, so the page cache holds a "viewstdpos"
        // value when the list filter reads it.
        setViewStdPos();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (HRStringUtils.equals("adminorg", propName)) {
            // The refresh runs setFilter again, so the new admin org takes effect at once.
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The admin org filter applies only in the actual-position view. An org id of 0 adds no
        // filter, so every org is listed.
        if (!HRStringUtils.equals("1", this.getView().getPageCache().get("viewstdpos"))) {
            long adminOrgId = this.getModel().getDataEntity().getLong("adminorg.id");
            if (adminOrgId != 0L) {
                e.addCustomQFilter(new QFilter("adminorg", "=", adminOrgId));
            }

        }
    }

    public void tabSelected(TabSelectEvent evt) {
        // The flag must be recomputed before the refresh, because setFilter reads the cached
        // value.
        this.setViewStdPos();
        this.getView().invokeOperation("refresh");
    }

    /**
     * The parameter "viewstdpos" wins over the tab, and showBasedata "1" forces the standard view.
     * When showBasedata is "2" and there is no parameter, the data check decides. For example, if
     * only standard data exists, havePositionData is false and haveStdPositionData is true, so the
     * chooser is hidden and viewstdpos becomes true. If both or neither exist, the chooser stays
     * visible and the tab's choice is kept.
     */
    private void setViewStdPos() {
            Boolean viewstdposFromParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("viewstdpos");
            String showBasedata = (String) this.getView().getFormShowParameter().getCustomParam("showBasedata");
            boolean viewstdpos;
            if (viewstdposFromParam == null) {
                Tab tab = this.getView().getControl("tabap");
                String currentTab = tab.getCurrentTab();
                viewstdpos = !HRStringUtils.equals(currentTab, "tab_pos");//tab_pos是实有岗位
            } else {
                viewstdpos = viewstdposFromParam;
                this.getView().setVisible(Boolean.FALSE, new String[]{"poschooseflex"});//供其他单据或list页面调用，不能选择是查看实有岗位还是标准岗位数据
            }

            if ("0".equals(showBasedata) || "1".equals(showBasedata)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"poschooseflex"});
            }
            if ("1".equals(showBasedata)) {
                viewstdpos = true;
            }

            if (viewstdposFromParam == null && "2".equals(showBasedata)) {
                // Caching both checks means each repository query runs at most once per page, even
                // across many tab switches.
                String havePositionDataCache = this.getView().getPageCache().get("havePositionData");
                boolean havePositionData;
                if (havePositionDataCache != null) {
                    havePositionData = HRStringUtils.equals(havePositionDataCache, "1");
                } else {
                    havePositionData = PositionQueryRepository.getInstance().existPosData();
                    this.getView().getPageCache().put("havePositionData", havePositionData ? "1" : "0");
                }

                String haveStdPositionDataCache = this.getView().getPageCache().get("haveStdPositionData");
                boolean haveStdPositionData;
                if (haveStdPositionDataCache != null) {
                    haveStdPositionData = HRStringUtils.equals(haveStdPositionDataCache, "1");
                } else {
                    haveStdPositionData = PositionQueryRepository.getInstance().existStdPosData();
                    this.getView().getPageCache().put("haveStdPositionData", haveStdPositionData ? "1" : "0");
                }

                // This is true when exactly one of the two kinds of data exists.
                if ((!havePositionData || !haveStdPositionData) && (havePositionData || haveStdPositionData)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"poschooseflex"});
                    if (havePositionData) {
                        viewstdpos = false;
                    } else {
                        viewstdpos = true;
                    }
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"poschooseflex"});
                }
            }

            // The admin org search is hidden in the standard view, matching setFilter, which
            // ignores the org there.
            if (viewstdpos) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fpsearchadminorg"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"fpsearchadminorg"});
            }

            this.getView().getPageCache().put("viewstdpos", viewstdpos ? "1" : "0");

    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        //如果没选择数据，直接返回，防止返回null
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        // An empty selection leaves the close as it is, with no lookup.
        if (selectedRows.size() == 0) {
            return;
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String now = (String) customParams.get("queryDate");
        String returnType = (String) customParams.get("returnType");
        // For these two combinations the selected keys are left as they are and nothing is
        // remapped here.
        if ("0".equals(now) && "boid".equals(returnType)) {
            return;
        }
        if ("1".equals(now) && "id".equals(returnType)) {
            return;
        }

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // One query fetches boid and sourcevid for every selected id, not one query per row.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("hbpm_positionhrf7", "boid, id, sourcevid",
                new QFilter("id", "in", primaryKeyValues).toArray());
        // Mapping rows by id lets each selected row find its record from its own primary key,
        // which is cast to Long.
        Map<Long, DynamicObject> dataMap = dynamicObjects.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            // When queryDate is "0" and returnType is "id", the key becomes sourcevid. When
            // queryDate is "1" and returnType is "boid", it becomes boid. Any other combination
            // keeps the original key, but the rows are still returned.
            if ("0".equals(now) && "id".equals(returnType)) {
                selectedRow.setPrimaryKeyValue(dataMap.get((Long) primaryKeyValue).getLong("sourcevid"));
            } else if ("1".equals(now) && "boid".equals(returnType)) {
                selectedRow.setPrimaryKeyValue(dataMap.get((Long) primaryKeyValue).getLong("boid"));
            }
        }
        getView().returnDataToParent(selectedRows);
    }
}
