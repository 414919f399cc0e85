/* Stand-in for the host platform's PreOpenFormEventArgs: the show parameter of a form about to open. */
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs {

    private final FormShowParameter formShowParameter;

    public PreOpenFormEventArgs(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
