/*
 * The attachment panels of a position form: their content handed to the save operation (option
 * variable "attachmentpanel", JSON keyed by panel), and repeated entries removed after a reload.
 */
package kd.hrmp.hbpm.business.utils;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.MetadataServiceHelper;

public class AttachmentUtils {

    public static void saveAttachmentInfoToOp(BeforeDoOperationEventArgs args, IFormView view) {
        Map<String, Object> attachments = new HashMap<>();
        for (String panelKey : getAttachmentPanelKeys(view)) {
            attachments.put(panelKey, ((AttachmentPanel) view.getControl(panelKey)).getAttachmentData());
        }
        ((AbstractOperate) args.getSource()).getOption().setVariableValue("attachmentpanel", JSON.toJSONString(attachments));
    }

    /** Keeps the first entry of each uid in every panel; with flag, the panels are sent to the client again. */
    public static void removeRepeatAttachments(IFormView view, boolean flag) {
        for (String panelKey : getAttachmentPanelKeys(view)) {
            AttachmentPanel panel = view.getControl(panelKey);
            Set<Object> uids = new HashSet<>();
            panel.bindData(panel.getAttachmentData().stream().filter(attachment -> uids.add(attachment.get("uid")))
                    .collect(Collectors.toList()));
            if (flag) {
                view.updateView(panelKey);
            }
        }
    }

    private static List<String> getAttachmentPanelKeys(IFormView view) {
        return MetadataServiceHelper.getDataEntityType(view.getEntityId()).getControls().entrySet().stream()
                .filter(control -> "attachment".equals(control.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
    }
}
