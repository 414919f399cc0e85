/*
 * Stand-in for the host platform's list view: a list page of a form (formId, whose entity backs the
 * page's model) listing a bill entity (billFormId). loadPage plays the host loading one page through
 * the page's list plug-ins: setFilter (starting from the panel filters), beforeCreateListColumns
 * (starting from the listed entity's schema columns), beforeCreateListDataProvider, the provider's
 * getData, beforePackageData, then packageData for every cell; it keeps what came out. rowClick and
 * hyperLinkClick play the user on a row. It also has the tree of a tree list.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<QFilter> panelFilters = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final TreeListModel treeModel = new TreeListModel();
    private final List<Map<String, Object>> formatValues = new ArrayList<>();
    private Object focusRowPkId;
    private int refreshCount;
    private int[] lastPage;
    private List<IListColumn> listColumns = new ArrayList<>();
    private DynamicObjectCollection pageData;

    public ListView(String formId, String billFormId) {
        super(parameterOf(formId, billFormId), null);
    }

    private static ListShowParameter parameterOf(String formId, String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(billFormId);
        return parameter;
    }

    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** Reloads the page loadPage last loaded, if any, and counts the reloads (getRefreshCount). */
    public void refresh() {
        refreshCount++;
        if (lastPage != null) {
            loadPage(lastPage[0], lastPage[1]);
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** The selected rows, live: the host adds to them. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ITreeListView getTreeListView() {
        return new ITreeListView() {
            public ITreeModel getTreeModel() {
                return treeModel;
            }

            public TreeView getTreeView() {
                return getControl("treeview");
            }
        };
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    /** The filter panel's filters, live: the host adds to them before loadPage. */
    public List<QFilter> getPanelFilters() {
        return panelFilters;
    }

    /** Host: loads rows start..start+limit (limit below 1: all) through the page's list plug-ins. */
    public DynamicObjectCollection loadPage(int start, int limit) {
        lastPage = new int[]{start, limit};
        SetFilterEvent filterEvent = new SetFilterEvent(getControl("billlistap"), new ArrayList<>(panelFilters));
        each(p -> p.setFilter(filterEvent));
        List<IListColumn> columns = MetadataServiceHelper.getDataEntityType(getBillFormId()).getColumns().stream()
                .map(ListColumn::new).collect(Collectors.toCollection(ArrayList::new));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(columns);
        each(p -> p.beforeCreateListColumns(columnsArgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(new ListDataProvider());
        each(p -> p.beforeCreateListDataProvider(providerArgs));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        filters.addAll(filterEvent.getCustomQFilters());
        List<String> keys = columns.stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider.setQueryContext(getBillFormId(), filters, filterEvent.getOrderBy(), keys);
        DynamicObjectCollection rows = provider.getData(start, limit);
        BeforePackageDataEvent packageEvent = new BeforePackageDataEvent(rows);
        each(p -> p.beforePackageData(packageEvent));
        formatValues.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> cells = new LinkedHashMap<>();
            for (String key : keys) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(key), row, row.get(key));
                each(p -> p.packageData(cell));
                cells.put(key, cell.getFormatValue());
            }
            formatValues.add(cells);
        }
        listColumns = columns;
        pageData = rows;
        return rows;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    /** What the last loadPage displays in that row's cell of that column. */
    public Object getFormatValue(int row, String key) {
        return formatValues.get(row).get(key);
    }

    /** Host: the user clicks a row, which becomes the focused row. */
    public void rowClick(Object pkId) {
        focusRowPkId = pkId;
        ListRowClickEvent event = new ListRowClickEvent(getControl("billlistap"), new ListSelectedRow(pkId));
        each(p -> p.listRowClick(event));
    }

    /** Host: the user clicks a link in a row (and entry row), which becomes the focused row. */
    public HyperLinkClickArgs hyperLinkClick(Object pkId, Object entryPkId) {
        focusRowPkId = pkId;
        ListSelectedRow row = new ListSelectedRow(pkId, entryPkId);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), row));
        each(p -> p.billListHyperLinkClick(args));
        return args;
    }

    private void each(Consumer<AbstractListPlugin> hook) {
        for (AbstractFormPlugin plugin : new ArrayList<>(getPlugins())) {
            if (plugin instanceof AbstractListPlugin) {
                hook.accept((AbstractListPlugin) plugin);
            }
        }
    }
}
