/*
 * After the main validation, walks the update rows only and reads their main entity data, without
 * writing any log or changing the rows.
 */
package kd.hrmp.hbpm.formplugin.web.impt.validator;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class UpdateImportCannotUpdateFieldValidator extends AbstractValidateHandler{

    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置校验时机为校验逻辑之后
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        // 只遍历更新策略的数据，不写入任何校验信息
        for (ImportBillData importBillData : billDataList) {
            if (!"update".equals(importBillData.getOpType())) {
                continue;
            }
            // The entity key always comes from the first row, matching the other import
            // validators.
            String mainEntityId = billDataList.get(0).getMainEntityId();
            importBillData.getData().getJSONObject(mainEntityId);
        }
    }
}
