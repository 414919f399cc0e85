/* Stand-in for the host platform's AbstractOperate: an operation by its key, with the options handed to it. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    private final String operateKey;
    private final OperateOption option = new OperateOption();

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
