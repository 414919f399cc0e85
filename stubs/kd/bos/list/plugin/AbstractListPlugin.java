/* Stand-in for the host platform's list plug-in base: the list hooks, called by ListView's host methods; they do nothing here. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** The primary key of the list's focused row. */
    public Object getFocusRowPkId() {
        return ((ListView) getView()).getFocusRowPkId();
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void listRowClick(ListRowClickEvent evt) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setEnableCustomSum(EnableCustomSumEvent args) {
    }
}
