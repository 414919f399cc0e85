/*
 * Stand-in for the HR base platform's HisPageEnum: the kinds of history pages.
 */
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {

    VERSION_LIST_PAGE("versionlist");

    private final String page;

    HisPageEnum(String page) {
        this.page = page;
    }

    public String getPage() {
        return page;
    }
}
