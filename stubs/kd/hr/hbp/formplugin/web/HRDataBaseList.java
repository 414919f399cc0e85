/* Stand-in for the HR base platform's HRDataBaseList: the HR list plug-in base; it adds nothing to the host's. */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
