/*
 * Stand-in for the HR base platform's ValidatorEnum: the validator slots of the import engine.
 */
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    EXISTS_VALIDATOR, CUSTOM_VALIDATOR
}
