/*
 * Stand-in for the HR base platform's AbstractValidateHandler: a validator of import rows, run
 * before or after the main validation as setValidatorRole says.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {

    public abstract ValidatorOrderEnum setValidatorRole();

    public abstract void validate(List<ImportBillData> billDataList, ImportLog importLog);
}
