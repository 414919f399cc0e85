/* Stand-in for the host platform's AfterDoOperationEventArgs: an operation (the source) that ran, and its result if any. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.AbstractOperate;

public class AfterDoOperationEventArgs extends EventObject {

    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(AbstractOperate operate) {
        this(operate, null);
    }

    public AfterDoOperationEventArgs(AbstractOperate operate, OperationResult operationResult) {
        super(operate);
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return ((AbstractOperate) getSource()).getOperateKey();
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
