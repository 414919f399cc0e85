/*
 * Stand-in for the HR base platform's BeforeValidateEventArgs: the live rows about to be validated.
 */
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;

public class BeforeValidateEventArgs {

    private final List<ImportBillData> billDatas;

    public BeforeValidateEventArgs(List<ImportBillData> billDatas) {
        this.billDatas = billDatas;
    }

    public List<ImportBillData> getBillDatas() {
        return billDatas;
    }
}
