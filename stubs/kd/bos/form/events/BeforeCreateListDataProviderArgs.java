/* Stand-in for the host platform's BeforeCreateListDataProviderArgs: the provider the list will fetch its pages from. */
package kd.bos.form.events;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs {

    private ListDataProvider listDataProvider;

    public BeforeCreateListDataProviderArgs(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }

    public ListDataProvider getListDataProvider() {
        return listDataProvider;
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
        this.listDataProvider = listDataProvider;
    }
}
