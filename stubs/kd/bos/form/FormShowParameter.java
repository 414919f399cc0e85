/* Stand-in for the host platform's FormShowParameter: what to show (form id, custom parameters, style...). */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Keeps each show setting in its own field with a getter and setter; custom parameters live in one
 * map, which setCustomParams merges into rather than replaces and getCustomParams hands back live,
 * so changes to it reach later getCustomParam calls.
 */
public class FormShowParameter {

    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private String formId;
    private String appId;
    private String checkRightAppId;
    private String caption;
    private String pageId;
    private OperationStatus status;
    private CloseCallBack closeCallBack;

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /** Whether the form shows its title bar; the stand-in draws nothing, so it keeps no value. */
    public void setShowTitle(boolean showTitle) {
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
