/* Stand-in for the host platform's AttachmentPanel: the attachments shown in a panel, one map each. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private List<Map<String, Object>> data = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return data;
    }

    public void bindData(List<Map<String, Object>> data) {
        this.data = new ArrayList<>(data);
    }
}
