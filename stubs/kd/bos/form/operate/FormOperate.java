/* Stand-in for the host platform's FormOperate: an operation of a form. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey) {
        super(operateKey);
    }
}
