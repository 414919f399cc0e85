/*
 * Stand-in for the HR base platform's ValidatorOrderEnum: whether a validator runs before or after
 * the engine's main validation.
 */
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    BEFORE, AFTER
}
