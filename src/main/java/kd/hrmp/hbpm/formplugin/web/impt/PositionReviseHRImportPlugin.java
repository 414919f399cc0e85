/*
 * Adapts the import for revising position details. The start page opens hbpm_positiondetailrevise,
 * and ReviseImportCannotUpdateFieldValidator is registered as the custom validator. Confirm-change
 * batches are saved through reviseimportsave.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import java.util.Map;

import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hrmp.hbpm.formplugin.web.impt.validator.ReviseImportCannotUpdateFieldValidator;

public class PositionReviseHRImportPlugin implements HRImportPlugin {

    @Override
    public void afterLoadStartPage(AfterLoadStartPageEventArgs args) {
        args.setFormId("hbpm_positiondetailrevise");
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new ReviseImportCannotUpdateFieldValidator());
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        Map<String, String> submitOPs = args.getSubmitOPs();
        switch (args.getGroupName()) {
            case "confirmchange":
                // Only the confirmchange group is changed: the operation of the first key in
                // submitOPs becomes reviseimportsave. The map must hold at least one key, since
                // get throws on an empty result. Other groups keep their operations.
                submitOPs.put(submitOPs.keySet().stream().findFirst().get(), "reviseimportsave");
                break;
            default:
                break;
        }
    }

}
