/*
 * Platform stand-in (kd.bos): what a form plug-in asks of its form.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    OperationResult invokeOperation(String operateKey);
}
