/*
 * Stand-in for the HR base platform's HisModelDataStatusEnum: the stored datastatus codes of
 * history versions.
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {

    TO_BE_EFFECT("0"), EFFECTING("1"), EXPIRED("2"), DISCARDED("-1");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
