/*
 * The position sort rule: the order-by of positions under an admin org and the step between the
 * sort indexes of new positions.
 */
package kd.hrmp.hbpm.business.domain.position.models;

public class PositionSortRuleDto {

    private final String sortFields;
    private final int stepLength;

    public PositionSortRuleDto(String sortFields, int stepLength) {
        this.sortFields = sortFields;
        this.stepLength = stepLength;
    }

    public String getSortFields() {
        return sortFields;
    }

    public int getStepLength() {
        return stepLength;
    }
}
