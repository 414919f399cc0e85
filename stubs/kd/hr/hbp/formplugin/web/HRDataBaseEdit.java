/* Stand-in for the HR base platform's HRDataBaseEdit: the HR form plug-in base; it adds nothing to the host's. */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDataBaseEdit extends AbstractFormPlugin {
}
