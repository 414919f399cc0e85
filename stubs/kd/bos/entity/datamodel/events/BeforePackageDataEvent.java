/* Stand-in for the host platform's BeforePackageDataEvent: the live rows of the page about to be shown. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent {

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
