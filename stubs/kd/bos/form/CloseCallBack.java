/* Stand-in for the host platform's CloseCallBack: the plug-in whose closedCallBack gets this action id when the shown form closes. */
package kd.bos.form;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
