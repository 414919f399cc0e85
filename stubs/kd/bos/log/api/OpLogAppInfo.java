/*
 * Stand-in for the host platform's OpLogAppInfo: one operation-log entry. Only the business object
 * it logs is kept; the log service stores the entry, nothing reads the other parts.
 */
package kd.bos.log.api;

public class OpLogAppInfo {

    private String bizObjID;

    public void setUserID(long userID) {
    }

    public void setBizAppID(String bizAppID) {
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
    }

    public void setOpDescription(String opDescription) {
    }

    public void setStatus(String status) {
    }
}
