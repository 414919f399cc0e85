/* Stand-in for the host platform's BeforeDoOperationEventArgs: an operation (the source) about to run; cancelling stops it. */
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.AbstractOperate;

public class BeforeDoOperationEventArgs extends EventObject {

    private boolean cancel;

    public BeforeDoOperationEventArgs(AbstractOperate operate) {
        super(operate);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
