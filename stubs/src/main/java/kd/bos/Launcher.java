/*
 * Platform stand-in (kd.bos): the start. It plays the platform for the app's plug-ins on a user's
 * JSON data file: it opens a form of metadata.json with its plug-in, raises the plug-in's events as
 * the platform does, prints what the form shows and writes the store back to the data file.
 *   form   <data.json> <formId> <button> <yes|no>      click a button and answer its confirm
 *   import <data.json> <formId> <rows.json>            import source rows as new bills
 *   list   <data.json> <formId> <license> <lookup> <selectall|operation key>
 * The attachment store's folder is the system property attachment.dir.
 */
package kd.bos;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;

public class Launcher {
    public static void main(String[] args) throws Exception {
        DataStore.open(Paths.get(args[1]));
        ListShowParameter parameter = new ListShowParameter();
        if ("list".equals(args[0])) {
            parameter.setCustomParam("license", args[3]);
            parameter.setLookUp(Boolean.parseBoolean(args[4]));
        }
        FormView view = new FormView(args[2], parameter);
        try {
            view.getPlugin().preOpenForm(new PreOpenFormEventArgs(parameter));
            view.getPlugin().registerListener(new EventObject(view));
            switch (args[0]) {
                case "form":
                    click(view, args[3], "yes".equals(args[4]));
                    break;
                case "import":
                    importRows(view, args[3]);
                    break;
                case "list":
                    list(view, args[5]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + args[0]);
            }
        } catch (KDBizException e) {
            System.out.println("KDBizException: " + e.getMessage());
        }
        ThreadPools.awaitAll();
        DataStore.write();
    }

    private static void click(FormView view, String key, boolean yes) {
        AbstractFormPlugin plugin = view.getPlugin();
        if (!view.getForm().getJSONArray("buttons").contains(key)) {
            throw new KDBizException("button not found: " + key);
        }
        if (view.getClickKeys().contains(key)) {
            BeforeClickEvent event = new BeforeClickEvent(new Control(key));
            plugin.beforeClick(event);
            if (!event.isCancel()) {
                plugin.click(event);
            }
        }
        ConfirmCallBackListener confirm = view.takeConfirm();
        if (confirm != null) {
            System.out.println("answer: " + (yes ? MessageBoxResult.Yes : MessageBoxResult.No));
            plugin.confirmCallBack(new MessageBoxClosedEvent(view, confirm.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
        }
        for (Object field : view.getForm().getJSONArray("fields")) {
            System.out.println(field + ": " + view.getModel().getValue((String) field));
        }
    }

    private static void importRows(FormView view, String rowsFile) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(new String(Files.readAllBytes(Paths.get(rowsFile)), StandardCharsets.UTF_8))) {
            rows.add((JSONObject) row);
        }
        IDataModel model = view.getModel();
        view.getPlugin().initImportData(new InitImportDataEventArgs(model, rows));
        for (int i = 0; i < rows.size(); i++) {
            BeforeImportDataEventArgs event = new BeforeImportDataEventArgs(model, rows.get(i));
            view.getPlugin().beforeImportData(event);
            if (event.isCancel()) {
                System.out.println("row " + (i + 1) + " cancelled: " + event.getCancelMessages());
                continue;
            }
            model.createNewData();
            DynamicObject bill = model.getDataEntity(true);
            try {
                for (Map.Entry<String, Object> field : rows.get(i).entrySet()) {
                    bill.set(field.getKey(), importValue(bill.getDataEntityType().refOf(field.getKey()), field));
                }
            } catch (KDBizException e) {
                System.out.println("row " + (i + 1) + " cancelled: " + e.getMessage());
                continue;
            }
            if (event.isFireAfterImportData()) {
                view.getPlugin().afterImportData(new ImportDataEventArgs(model));
            }
            SaveServiceHelper.save(new DynamicObject[]{bill});
            System.out.println("row " + (i + 1) + " saved: " + bill);
        }
    }

    /** A reference is given as {"id"|"number"|"name": value} and stored as the id of the row it names. */
    private static Object importValue(String ref, Map.Entry<String, Object> field) {
        if (ref == null || !(field.getValue() instanceof Map)) {
            return field.getValue();
        }
        Map<?, ?> given = (Map<?, ?>) field.getValue();
        for (String prop : new String[]{"id", "number", "name"}) {
            if (given.get(prop) != null) {
                JSONObject row = DataStore.findRow(ref, prop, given.get(prop));
                if (row == null) {
                    throw new KDBizException(field.getKey() + " " + prop + " " + given.get(prop) + " not found");
                }
                return row.get("id");
            }
        }
        return null;
    }

    private static void list(FormView view, String action) {
        System.out.println("custom params: " + view.getFormShowParameter().getCustomParams());
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        ((AbstractListPlugin) view.getPlugin()).beforeCreateListDataProvider(args);
        if ("selectall".equals(action)) {
            for (Object row : args.getListDataProvider().getSelectedAllRows(view.getForm().getString("entity"))) {
                System.out.println("row: " + row);
            }
        } else {
            OperationResult result = view.invokeOperation(action);
            System.out.println(action + (result.isSuccess() ? " done" : " failed: " + result.getMessage()));
        }
    }
}
