/* Stand-in for the HR base platform's HRExactMatchBasedataListDataProvider: the host's list data provider, whose filters already match exactly. */
package kd.hr.hbp.formplugin.web;

import kd.bos.mvc.list.ListDataProvider;

public class HRExactMatchBasedataListDataProvider extends ListDataProvider {
}
