/*
 * Stand-in for the HR base platform's AfterLoadStartPageEventArgs: the form the import start page
 * opens (null: the engine's own).
 */
package kd.hr.impt.common.plugin;

public class AfterLoadStartPageEventArgs {

    private String formId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
