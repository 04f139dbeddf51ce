/*
 * Backs a maintenance form whose ten buttons each run a one-off data upgrade on contract
 * documents, but only after the user confirms a prompt saying the upgrade cannot be undone.
 * beforeClick cancels the normal click and opens a Yes/No confirm whose callback id is the button
 * key. confirmCallBack then dispatches on that key to the party-fill, order-quota, template,
 * row-number or order-amount upgrades. Most results are written as text into the updateres field
 * of the form model. The btn8 upgrade first sets each contract's template version inside one
 * transaction, then starts a background task that copies each contract's document file into a
 * folder that includes the template version.
 */
package kd.scmc.conm.formplugin.basedata;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.scmc.conm.business.helper.TemplateHelper;

/**
 * @desc 升级执行
 */
public class DataUpdateTestPlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(DataUpdateTestPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call, so the localized texts
     * resolve from this module.
     */
    private static final String SCMC = "scmc-conm-formplugin";

    /**
     * Loads the localized warning that the upgrade cannot be undone; every button shows it before
     * any data is touched.
     */
    private String getContinueConfirmText(){
        return ResManager.loadKDString("升级操作不可逆,是否继续?", "DataUpdateTestPlugin_0", SCMC, new Object[0]);
    }

    /**
     * Contract entities handled by btn8, in this order: for each one the template version is set,
     * and afterwards its files are copied in the background.
     */
    private static final String[] formIds = new String[]{
            "conm_purcontract",
            "conm_pursupagrt",
            "conm_purendagrt",
            "conm_salcontract",
            "conm_salsupagrt",
            "conm_salendagrt",
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these ten keys raise beforeClick for this plugin; a new button needs its key here
        // and in the checks of beforeClick and confirmCallBack.
        addClickListeners("btn1", "btn2", "btn3","btn4","btn5","btn6","btn7","btn8","btn9","btn10");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lower-cased before comparison, so a control keyed BTN3 still matches btn3 and
        // yields a lower-case callback id.
        String key = c.getKey().toLowerCase();

        if(Objects.equals("btn1", key) ||
                Objects.equals("btn2",key) ||
                Objects.equals("btn3",key) ||
                Objects.equals("btn4",key) ||
                Objects.equals("btn5",key) ||
                Objects.equals("btn6",key) ||
                Objects.equals("btn7",key) ||
                Objects.equals("btn8",key) ||
                Objects.equals("btn9",key) ||
                Objects.equals("btn10",key)){
            // 打开升级确认操作
            this.getView().showConfirm(getContinueConfirmText(), MessageBoxOptions.YesNo,new ConfirmCallBackListener(key));
            // Cancelling stops the click here; the real work runs only from confirmCallBack after
            // the user answers Yes.
            evt.setCancel(true);
        }

    }

    /**
     * Left empty so these buttons do nothing beyond the confirm prompt opened in beforeClick.
     */
    @Override
    public void click(EventObject evt) {

    }

    /**
     * 点击确认按钮回调事件
     *
     * @param e 回调事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 判断是不是点击了是按钮
        if(e.getResult() != MessageBoxResult.Yes){
            // Any answer other than Yes, including closing the box, ends here without changing
            // data.
            return;
        }

        // The callback id is the lower-cased key handed to ConfirmCallBackListener in beforeClick,
        // which is why the cases are plain lower-case strings.
        switch (e.getCallBackId()) {
            case "btn1":
                // 销售合同甲方升级
                this.updateSalContractParty1st(false);
                break;
            // btn2 and btn4 run the same fills as btn1 and btn3, but on the conm_xsalcontract and
            // conm_xpurcontract entities.
            case "btn2":
                this.updateSalContractParty1st(true);
                break;
            case "btn3":
                this.updatePurContractParty2nd(false);
                break;
            case "btn4":
                this.updatePurContractParty2nd(true);
                break;
            case "btn5":
                // 采购相关下单额度升级
                OperationResult res = this.getView().invokeOperation("purcontract_purorder");
                // The result text is filled with the operation's success flag and its message,
                // e.g. true followed by the message returned for a success.
                this.getModel().setValue("updateres",String.format(ResManager.loadKDString("升级%1$s, msg : %2$s", "DataUpdateTestPlugin_1", SCMC, new Object[0]),res.isSuccess(),res.getMessage()));
                break;
            case "btn6":
                OperationResult result = this.getView().invokeOperation("salcontract_salorder");
                this.getModel().setValue("updateres",String.format(ResManager.loadKDString("升级%1$s, msg : %2$s", "DataUpdateTestPlugin_1", SCMC, new Object[0]),result.isSuccess(),result.getMessage()));
                break;
            case "btn7":
                // Only success or failure is reported for this operation; its message is not
                // shown.
                OperationResult or = this.getView().invokeOperation("template_attachment");
                StringBuilder sb = new StringBuilder();
                if(or.isSuccess()){
                    sb.append(ResManager.loadKDString("合同模版升级成功", "DataUpdateTestPlugin_2", SCMC, new Object[0]));
                }else {
                    sb.append(ResManager.loadKDString("合同模版升级失败", "DataUpdateTestPlugin_3", SCMC, new Object[0]));
                }
                this.getModel().setValue("updateres",sb.toString());
                break;
            case "btn8":
                StringBuilder sb2 = new StringBuilder();
                int i = 1;
                // One transaction spans the template-version saves of all six entities, so a
                // failure in any entity marks the whole batch for rollback.
                final TXHandle tx = TX.required("scmc-conm-dataupdate");
                try {
                    for (String formId : formIds) {
                        Object[] savedContracts = updateContractTemplate(formId);
                        // A null or empty save result means the entity had no contracts left with
                        // templateversion 0, and it is reported as having nothing to upgrade. The
                        // counter i advances in both branches, so the lines are numbered 1 to 6.
                        if(savedContracts != null && savedContracts.length > 0){
                            sb2.append(String.format(ResManager.loadKDString("%1$d.%2$s升级成功", "DataUpdateTestPlugin_4", SCMC, new Object[0]), i++, formId));
                            this.getModel().setValue("updateres",sb2.toString());
                        }else {
                            sb2.append(String.format(ResManager.loadKDString("%1$d.%2$s没有需要升级的数据", "DataUpdateTestPlugin_5", SCMC, new Object[0]), i++, formId));
                        }
                    }
                } catch (Exception error){
                    // Rollback is marked rather than rethrown, so the error text is shown and the
                    // method still goes on to start the file copy below.
                    tx.markRollback();
                    sb2.append(String.format(ResManager.loadKDString("升级失败：%s", "DataUpdateTestPlugin_6", SCMC, new Object[0]),error.getMessage()));
                    this.getModel().setValue("updateres",sb2.toString());
                }finally {
                    tx.close();
                }
                sb2.append(ResManager.loadKDString("已开启异步升级合同附件，请稍后在后台查看升级日志","DataUpdateTestPlugin_11",SCMC,new Object[0]));
                sb2.append("\n");
                this.getModel().setValue("updateres",sb2.toString());
                // The request context is captured on the form thread and copied into the worker,
                // so moveFile loads and uploads under the same context as the user who clicked.
                RequestContext context = RequestContext.get();
                // 异步迁移合同附件
                ThreadPools.executeOnce("scmc-conm-dataupdate", new Runnable() {
                    @Override
                    public void run() {
                        RequestContext.copyAndSet(context);
                        for (String formId : formIds) {
                            moveFile(formId);
                        }
                    }
                });
                break;
            case "btn9":
                // Runs the RowNumUpGrade service through the scmc/conm dispatch with four null
                // arguments; the returned value is ignored and the same end text is shown whatever
                // happened.
                DispatchServiceHelper.invokeBizService(
                        "scmc",
                        "conm",
                        "RowNumUpGrade",
                        "beforeExecuteSqlWithResult",
                        new Object[]{null,null,null,null});
                this.getModel().setValue("updateres",ResManager.loadKDString("升级结束.","DataUpdateTestPlugin_12",SCMC,new Object[0]));
                break;
            case "btn10":
                DispatchServiceHelper.invokeBizService(
                        "scmc",
                        "conm",
                        "PurContractAllOrderAmountUpGrade",
                        "beforeExecuteSqlWithResult",
                        new Object[]{null,null,null,null});
                // Unlike the other buttons, this one shows its result as a success notification
                // and leaves updateres unchanged.
                this.getView().showSuccessNotification(ResManager.loadKDString("升级结束.","DataUpdateTestPlugin_12",SCMC,new Object[0]));
                break;
            default:
                break;
        }

    }


    /**
     * 迁移附件
     * @param formId 单据标识
     */
    private void moveFile(String formId){
        // Copies each contract's document file from its template folder to a folder that also
        // carries the template version, and leaves the old file in place. A bill is copied only
        // when it has a billno and a template version and its old path exists in the attachment
        // store; other bills are passed over without notice. Both paths use billno plus the
        // template document suffix as the file name.
        AttachmentFileService afs = new AttachmentFileService();
        // 查询需要迁移的数据
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                formId,
                "id ,billno,template,templateversion",
                QFilter.isNotNull("template").toArray());
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            if (bill.getDynamicObject("template") != null && StringUtils.isNotEmpty(billno)
                    && bill.getDynamicObject("templateversion") != null) {
                // 获取旧路径
                String oldPath = getOldPath(bill);
                if (afs.exists(oldPath)) {
                    // 获取流
                    InputStream inputStream = afs.getInputStream(oldPath);
                    // 获取文件名
                    String fileName = this.getFileName(bill);
                    // 获取新路径
                    String newPath = getNewPath(bill);
                    // 迁移到新路径
                    FileItem fileItem = new FileItem(fileName, newPath, inputStream);
                    // Turning off creation of a new file when one already exists keeps a rerun
                    // from adding renamed copies at the new path.
                    fileItem.setCreateNewFileWhenExists(false);
                    try {
                        afs.upload(fileItem);
                    } finally {
                        try {
                            // The stream is closed after the upload, whether it returns or throws.
                            // A failing close becomes a KDBizException, which ends the background
                            // task for all remaining bills and entities.
                            inputStream.close();
                        } catch (IOException ioException) {
                            throw new KDBizException(ioException.getMessage());
                        }
                    }
                }
            }

        }
    }
    /**
     * Builds /entity/templateId/billno+suffix, e.g. /conm_purcontract/100/CT001 plus the suffix,
     * which is the source path of the copy.
     */
    private String  getOldPath(DynamicObject bill){
        DynamicObject template = bill.getDynamicObject("template");
        return '/'
                + bill.getDataEntityType().getName()
                + '/'
                + template.getPkValue()
                + '/'
                + this.getFileName(bill);
    }

    /**
     * Same as getOldPath with the template version id inserted, e.g.
     * /conm_purcontract/100/200/CT001 plus the suffix. The version is the templateversion set by
     * updateContractTemplate, which is why btn8 saves versions before it starts moveFile, and
     * moveFile passes over bills that have none.
     */
    private String getNewPath(DynamicObject bill){
        DynamicObject template = bill.getDynamicObject("template");
        DynamicObject version = bill.getDynamicObject("templateversion");
        return '/'
                + bill.getDataEntityType().getName()
                + '/'
                + template.getPkValue()
                + '/'
                + version.getPkValue()
                + '/'
                + this.getFileName(bill);
    }

    /**
     * A null billno yields the text null followed by the suffix, because StringBuilder appends
     * null references that way.
     */
    private String getFileName(DynamicObject bill){
        StringBuilder sb = new StringBuilder();
        String billno = bill.getString("billno");
        sb.append(billno).append(TemplateHelper.getDocFileSuffix());
        return sb.toString();
    }

    /**
     * Selects contracts whose template has a URL and whose templateversion is still 0, points each
     * one at the attachment entry of its template with the latest modifydate, and saves them all.
     * It returns the saved objects, or an empty array when nothing matched.
     */
    private Object[] updateContractTemplate(String entity){
        try {
            DynamicObject[] contracts = BusinessDataServiceHelper.load(
                    entity,
                    "id ,billno,template.number,template.url,template.attachmententry.id,templateversion",
                    QFilter.isNotNull("template.url")
                            .and(new QFilter("templateversion","=",0))
                            .toArray());
            if(contracts != null && contracts.length > 0){
                for (DynamicObject contract : contracts){
                    DynamicObject template = contract.getDynamicObject("template");
                    if(template != null){
                        DynamicObjectCollection attachmententry = template.getDynamicObjectCollection("attachmententry");
                        //获取分录中的最大的修改日期
                        if (attachmententry != null && attachmententry.size() >= 1) {
                            List<Date> modifyDates = attachmententry.stream().map(v -> v.getDate("modifydate")).collect(Collectors.toList());
                            Date maxDate = Collections.max(modifyDates);
                            // When several entries share the latest date, the first one in entry
                            // order becomes the version.
                            List<DynamicObject> latestEntries = attachmententry.stream().filter(v -> v.getDate("modifydate").equals(maxDate)).collect(Collectors.toList());
                            DynamicObject attachment = latestEntries.get(0);
                            contract.set("templateversion",attachment);
                        }
                    }
                }
                return SaveServiceHelper.save(contracts);
            }
        }catch (Exception e){
            // Any load, selection or save error is rethrown with the entity name in front; btn8
            // catches it and marks its transaction for rollback.
            throw new KDBizException(entity + "：errorInfo:" + e.getMessage());
        }

        return new Object[0];
    }

    /**
     * Both branches are empty, so finishing these operations adds nothing beyond the base class.
     */
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (Objects.equals("purcontract_purorder", e.getOperateKey()) && e.getOperationResult().isSuccess()) {

        }

        if(Objects.equals("salcontract_salorder",e.getOperateKey()) && e.getOperationResult().isSuccess()){

        }

    }

    /**
     * Fills the second-party text of purchase contracts whose party2nd is a single space or null,
     * and whose supplier is set, with the supplier's name in the current locale. It then saves the
     * bills and writes one report line per bill.
     */
    private void updatePurContractParty2nd(boolean isXBill){
        // 表答式
        QFilter qfilter1 = new QFilter("party2nd", "="," ");
        // 或
        qfilter1.or("party2nd","is null","");

        // Supplier id 0 stands for no supplier, so those contracts are left out; both filters must
        // hold, i.e. (party2nd blank or null) and supplier set.
        QFilter qfilter2 = new QFilter("supplier", "!=",0);
        String entityName = isXBill? "conm_xpurcontract":"conm_purcontract";
        // 查询数据
        DynamicObject[] purContracts = BusinessDataServiceHelper.load(
                entityName,
                "id, org, billno, supplier, party2nd", new QFilter[]{qfilter1, qfilter2});

        // 空值检查
        if (purContracts == null || purContracts.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到甲方为 null 或者 为 \" \" 的单据记录。", "DataUpdateTestPlugin_7", SCMC, new Object[0]));
            this.getModel().setValue("updateres",ResManager.loadKDString("没有找到甲方为 null 或者 为 \" \" 的单据记录。", "DataUpdateTestPlugin_7", SCMC, new Object[0]));
            return;
        }

        // The name is read from the supplier reference loaded with each bill and stored as plain
        // text in party2nd.
        for (DynamicObject bill : purContracts) {
            // 遍历单据设置乙方供应商值
            bill.set("party2nd", bill.getDynamicObject("supplier").getLocaleString("name").getLocaleValue());
        }

        // 更新单据
        SaveServiceHelper.update(purContracts);

        // 解析日志信息
        String resStr = this.parsPurRes(purContracts);

        // 更新日字信息
        this.getModel().setValue("updateres", resStr);
    }
    /**
     * 细化升级采购合同日志
     * @param purContracts 采购合同数据列表
     * @return  升级日志信息
     */
    private String parsPurRes(DynamicObject[] purContracts){

        // Returns the no-data text instead of throwing, unlike parsSalRes.
        if(purContracts == null || purContracts.length == 0){
            return ResManager.loadKDString("没有需要升级的数据", "DataUpdateTestPlugin_8", SCMC, new Object[0]);
        }

        StringBuilder logStr = new StringBuilder();

        // The header is the entity name of the first bill; all bills come from one load, so they
        // share it.
        logStr.append(purContracts[0].getDataEntityType().getName());
        logStr.append("\r\n");
        for (int i = 0; i < purContracts.length; i++){
            DynamicObject bill = purContracts[i];
            // Each bill adds one numbered line, e.g. the first bill yields 1 followed by its id,
            // billno, org name and supplier name, all read through the references loaded with the
            // bill.
            logStr.append(
                    String.format(
                            ResManager.loadKDString(
                                    "%1$s、单据 [%2$s,%3$s,%4$s] ->>> 升级更新成功。 取到的供应商 ：%5$s",
                                    "DataUpdateTestPlugin_9",SCMC,
                                    new Object[0]
                            ),
                            i+1,
                            bill.getPkValue(),
                            bill.get("billno"),
                            bill.get("org.name"),
                            bill.get("supplier.name")
                    )
            );
            logStr.append("/\r/\n");
        }

        return logStr.toString();
    }

    /**
     * Does for sales contracts what updatePurContractParty2nd does for purchase contracts: fills
     * party1st with the customer's name in the current locale where party1st is a single space or
     * null and a customer is set.
     */
    private void updateSalContractParty1st(boolean isXBill){
        // 表答式
        QFilter qfilter1 = new QFilter("party1st", "="," ");
        // 或
        qfilter1.or("party1st","is null","");

        // Customer id 0 stands for no customer, so such contracts are excluded even when party1st
        // is blank.
        QFilter qfilter2 = new QFilter("customer", "!=",0);

        String entityName = isXBill? "conm_xsalcontract":"conm_salcontract";

        // 查询数据
        DynamicObject[] salContracts = BusinessDataServiceHelper.load(
                entityName,
                "id, org, billno, customer, party1st", new QFilter[]{qfilter1, qfilter2});

        // 空值检查
        if (salContracts == null || salContracts.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有找到甲方为 null 或者 为 \" \" 的单据记录。", "DataUpdateTestPlugin_7", SCMC, new Object[0]));
            this.getModel().setValue("updateres",ResManager.loadKDString("没有找到甲方为 null 或者 为 \" \" 的单据记录。", "DataUpdateTestPlugin_7", SCMC, new Object[0]));
            return;
        }

        // The customer's localized name is copied as plain text into party1st before the single
        // update call below.
        for (DynamicObject bill : salContracts) {
            // 遍历单据设置甲方客户值
            bill.set("party1st", bill.getDynamicObject("customer").getLocaleString("name").getLocaleValue());
        }

        // 更新单据
        SaveServiceHelper.update(salContracts);

        // 解析日志信息
        String resStr = this.parsSalRes(salContracts);

        // 更新日字信息
        this.getModel().setValue("updateres", resStr);
    }
    /**
     * Unlike parsPurRes, an empty input throws and no entity-name header is written. Each element
     * is cast to DynamicObject, so callers must pass loaded bills.
     */
    private String parsSalRes(Object[] res){
            if(res == null || res.length == 0){
                throw new KDBizException(ResManager.loadKDString("没有需要升级的数据", "DataUpdateTestPlugin_8", SCMC, new Object[0]));
            }

            StringBuilder logStr = new StringBuilder();

            for (int i = 0; i < res.length; i++){
                DynamicObject bill = (DynamicObject) res[i];
                // The line number is i+1, so the first bill is numbered 1; the customer name comes
                // from the customer reference loaded with the bill.
                logStr.append(
                        String.format(
                                ResManager.loadKDString(
                                        "%1$s、单据 [%2$s,%3$s,%4$s] ->>> 升级更新成功。 取到的客户 ：%5$s",
                                        "DataUpdateTestPlugin_10",SCMC,
                                        new Object[0]
                                ),
                                i+1,
                                bill.getPkValue(),
                                bill.get("billno"),
                                bill.get("org.name"),
                                bill.get("customer.name")
                        )
                );
                logStr.append("/\r/\n");
            }

            return logStr.toString();
    }
}
