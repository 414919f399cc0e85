/* Stand-in for the host platform's CloseCallBack: the plug-in whose closedCallBack gets this action id when the shown form closes. */
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
