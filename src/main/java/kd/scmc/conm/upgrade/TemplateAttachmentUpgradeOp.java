/*
 * Gives each template that has a url but no attachment rows one new attachment row carrying that
 * url and the current time, saves only the templates it changed and returns their count.
 */
package kd.scmc.conm.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同模板升级（操作 template_attachment）：有 url 且没有附件分录的模板，补一行该文件的附件分录
 */
public class TemplateAttachmentUpgradeOp extends AbstractOperationServicePlugIn {

    @Override
    public String execute(String entityName) {
        List<DynamicObject> templates = new ArrayList<>();
        // The url filter runs in the load, so templates with a null url are not read; a template
        // with any attachment row, whatever its url, is skipped.
        for (DynamicObject template : BusinessDataServiceHelper.load(entityName, "id,url,attachmententry", QFilter.isNotNull("url").toArray())) {
            DynamicObjectCollection attachmententry = template.getDynamicObjectCollection("attachmententry");
            if (attachmententry.isEmpty()) {
                DynamicObject attachment = attachmententry.addNew();
                attachment.set("url", template.getString("url"));
                attachment.set("modifydate", new Date());
                templates.add(template);
            }
        }
        SaveServiceHelper.save(templates.toArray(new DynamicObject[0]));
        return String.valueOf(templates.size());
    }
}
