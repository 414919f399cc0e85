/*
 * Lets the user choose the field that positions are sorted by. Clicking the sortfield control
 * opens the bos_coderule_attr picker as a modal, with hbpm_positionhr as the object type and a
 * fixed attribute type. When the picker closes, closedCallBack matches the "sortfield" action id
 * and copies the returned display text into sortfield and the returned key into sortfieldkey.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * <h3> 职位排序配置插件 </h3>
 */
public final class PositionSortConfigEditPlugin extends HRDataBaseEdit {

    private static final String DYNAMICOBJECTTYPE = "dynamicObjectType";
    private static final String ATTRIBUTETYPE = "attributetype";
    private static final String BOS_CODERULE_ATTR = "bos_coderule_attr";
    private static final String VALUEATRIBUTESHOW = "valueatributeshow";
    private static final String VALUEATRIBUTE = "valueatribute";

    @Override
    public void initialize() {
        // Click listening must be registered here so that click receives sortfield events.
        this.addClickListeners(new String[]{"sortfield"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The key is compared ignoring case.
        if ("sortfield".equalsIgnoreCase(key)) {
            showFormByValueatribute();
        }
    }

    public void showFormByValueatribute() {
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<String, Object>(2);
        customParams.put(DYNAMICOBJECTTYPE, "hbpm_positionhr");
        // The attribute type value is passed to the picker unchanged.
        customParams.put(ATTRIBUTETYPE, 8);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(BOS_CODERULE_ATTR);
        param.setCustomParams(customParams);
        // The action id "sortfield" is what closedCallBack matches to recognise this picker's
        // return.
        param.setCloseCallBack(new CloseCallBack(this, "sortfield"));
        this.getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (HRStringUtils.equals(actionId, "sortfield")) {
            @SuppressWarnings("unchecked") Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // When the picker returns no data, both fields keep their previous values.
            if (returnData != null) {
                // The display value and the key are written together so that sortfield and
                // sortfieldkey always describe the same choice.
                this.getModel().setValue("sortfield", returnData.get(VALUEATRIBUTESHOW));
                this.getModel().setValue("sortfieldkey", returnData.get(VALUEATRIBUTE));
            }
        }
    }
}
