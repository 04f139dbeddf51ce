/*
 * Platform stand-in (kd.bos): an opened form of metadata.json with its plug-in and data model.
 * What it shows the user (confirms and notifications) is printed.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.DataStore;

public class FormView implements IFormView {
    private final JSONObject form;
    private final FormShowParameter showParameter;
    private final IDataModel model;
    private final AbstractFormPlugin plugin;
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private ConfirmCallBackListener confirm;

    public FormView(String formId, FormShowParameter showParameter) throws ReflectiveOperationException {
        form = DataStore.META.getJSONObject("forms").getJSONObject(formId);
        if (form == null) {
            throw new KDBizException("form not found: " + formId);
        }
        this.showParameter = showParameter;
        model = new DataModel(DataStore.type(form.getString("entity")));
        plugin = (AbstractFormPlugin) Class.forName(form.getString("plugin")).newInstance();
        plugin.setView(this);
    }

    public JSONObject getForm() {
        return form;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public Set<String> getClickKeys() {
        return clickKeys;
    }

    /** The confirm that is open, if any; it is closed by this call. */
    public ConfirmCallBackListener takeConfirm() {
        ConfirmCallBackListener open = confirm;
        confirm = null;
        return open;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        System.out.println("confirm (" + options + "): " + message);
        confirm = listener;
    }

    @Override
    public void showTipNotification(String message) {
        System.out.println("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        System.out.println("success: " + message);
    }

    /** Raises beforeDoOperation, runs the operation's plug-in that metadata.json names, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject operation = form.getJSONObject("operations").getJSONObject(operateKey);
        AbstractOperate operate = new AbstractOperate(operateKey) {
        };
        // This stub's args have no cancel, so beforeDoOperation cannot stop the operation, while
        // on the platform a plug-in that cancels these args keeps the operation from running.
        plugin.beforeDoOperation(new BeforeDoOperationEventArgs(operate));
        OperationResult result = new OperationResult();
        TXHandle tx = TX.required(operateKey);
        try {
            if (operation == null) {
                throw new KDBizException("operation not found: " + operateKey);
            }
            String opPlugin = operation.getString("plugin");
            if (opPlugin != null) {
                result.setMessage(((AbstractOperationServicePlugIn) Class.forName(opPlugin).newInstance())
                        .execute(operation.getString("entity")));
            }
            result.setSuccess(true);
        } catch (Exception e) {
            tx.markRollback();
            result.setMessage(e.getMessage());
        } finally {
            tx.close();
        }
        plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }
}
