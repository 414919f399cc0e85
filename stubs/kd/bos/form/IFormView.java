/* Stand-in for the host platform's IFormView: a page as its plug-ins see it. */
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Declares the page operations that plug-ins call, with no behavior of its own, so each
 * implementation decides what every method does.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void close();

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    IFormView getParentView();

    IFormView getParentViewNoPlugin();

    void invokeOperation(String operationKey);

    void sendFormAction(IFormView view);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    String getPageId();

    void updateView(String key);

    void returnDataToParent(Object data);

    void setStatus(OperationStatus status);

    void cacheFormShowParameter();

    String getEntityId();
}
