/*
 * After the main validation, writes a row-level log message for every row whose main entity data
 * has an "entryentity" array, telling the user to update collaboration relations through the
 * collaboration-relationship import instead; rows of every operation type are checked.
 */
package kd.hrmp.hbpm.formplugin.web.impt.validator;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/*
    修订导入校验协作关系不能更新的地方
 */
public class ReviseImportCannotUpdateFieldValidator extends AbstractValidateHandler {
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        // 设置校验时机为校验逻辑之后
        return ValidatorOrderEnum.AFTER;
    }

    @Override
    public void validate(List<ImportBillData> billDataList, ImportLog importLog) {
        for (ImportBillData importBillData : billDataList) {
            // The main entity id is always taken from the first row, so all rows are read under
            // the same entity key.
            String mainEntityId = billDataList.get(0).getMainEntityId();
            JSONObject data = importBillData.getData().getJSONObject(mainEntityId);
            // Only the presence of the array is tested; an empty array still produces the message.
            if (data.getJSONArray("entryentity") != null) {
                importLog.writeRowLog(importBillData.getSheetName(), importBillData.getStartIndex(),
                        importBillData.getEndIndex(), ResManager.loadKDString("检测到模板中含有协作关系分录，更新协作关系请使用“协作关系导入”功能。", "UpdateImportCannotUpdateFieldValidator_1", "hrmp-hbpm-formplugin", new Object[0]));
            }
        }
    }
}
