/*
 * Adjusts the purchase contract list. On open, a "license" custom parameter of "true" becomes an
 * "isIgnoreLicense" flag. It installs a data provider whose select-all rows carry only primary
 * keys unless the list is opened for lookup. For the "countattachmentop" operation, it calls the
 * attachment count business service before the operation and shows a notification after it.
 */
package kd.scmc.conm.formplugin.contract;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * <p>
 * 采购合同列表插件
 * </p>
 */
public class PurContractListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 将是否许可免检参数传递到列表
        Object license = e.getFormShowParameter().getCustomParam("license");
        // Only the string "true" matches; a Boolean true parameter is not converted.
        if (license != null && "true".equals(license)) {
            e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            /***
             * 如果是非查询打开的单据列表（默认），数据包【尽可能只包含单据ID】
             * 如果是查询界面打开的单据列表（帮助等），数据包包含服务处理所需数据
             */
            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                ListShowParameter listShowParameter =
                        (ListShowParameter) PurContractListPlugin.this.getView().getFormShowParameter();
                return !listShowParameter.isLookUp();
            }
        });
        super.beforeCreateListDataProvider(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        if ("countattachmentop".equalsIgnoreCase(opKey)) {
            try {
                // The operation key is matched ignoring case, and the service's
                // beforeExecuteSqlWithResult is called with four null arguments.
                DispatchServiceHelper.invokeBizService("scmc", "conm", "PurConAttachCountUpgradePlugin",
                        "beforeExecuteSqlWithResult", new Object[]{null, null, null, null});
            } catch (Throwable e) {
                // Any Throwable, errors included, is rethrown as a KDBizException that carries
                // only its message, so the original stack trace is not kept.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        if ("countattachmentop".equalsIgnoreCase(opKey)) {
            // Shown after the operation with the same key; the message tells the user that
            // counting has started and to refresh later.
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("附件开始统计，请稍后刷新查看。", "PurContractListPlugin_0", "scmc-conm-formplugin", new Object[0]));
        }
    }
}
