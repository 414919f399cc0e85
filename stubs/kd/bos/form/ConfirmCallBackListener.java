/* Stand-in for the host platform's ConfirmCallBackListener: names the plug-in and id that a confirm's answer goes to; the host hands the answer to the plug-in's confirmCallBack. */
package kd.bos.form;

public class ConfirmCallBackListener {

    public ConfirmCallBackListener(String callBackId, Object plugin) {
    }
}
