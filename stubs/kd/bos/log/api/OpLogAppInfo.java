/*
 * Stand-in for the host platform's OpLogAppInfo: one operation-log entry.
 */
package kd.bos.log.api;

public class OpLogAppInfo {

    private long userID;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String status;

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
