/*
 * Stand-in for the HR base platform's BeforeLoadEntityEventArgs: the live list of filters that
 * restrict the existing records loaded for matching.
 */
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeLoadEntityEventArgs {

    private final List<QFilter> commonFilters = new ArrayList<>();

    public List<QFilter> getCommonFilters() {
        return commonFilters;
    }
}
