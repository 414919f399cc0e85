/*
 * One change detail of a position change event: the detail row id, the changed property of the
 * changed entity, and its before and after values as display text.
 */
package kd.hrmp.hbpm.business.domain.position.models;

public class ChangeDetailBo {

    private final Long detailId;
    private final String propKey;
    private final String changEntity;
    private final String beforeValueDisplay;
    private final String afterValueDisplay;

    public ChangeDetailBo(Long detailId, String propKey, String changEntity, String beforeValueDisplay, String afterValueDisplay) {
        this.detailId = detailId;
        this.propKey = propKey;
        this.changEntity = changEntity;
        this.beforeValueDisplay = beforeValueDisplay;
        this.afterValueDisplay = afterValueDisplay;
    }

    public Long getDetailId() {
        return detailId;
    }

    public String getPropKey() {
        return propKey;
    }

    public String getChangEntity() {
        return changEntity;
    }

    public String getBeforeValueDisplay() {
        return beforeValueDisplay;
    }

    public String getAfterValueDisplay() {
        return afterValueDisplay;
    }
}
