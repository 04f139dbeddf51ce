/*
 * Returns a fixed suffix; no template or setting is consulted.
 */
package kd.scmc.conm.business.helper;

/**
 * 合同模板帮助类
 */
public class TemplateHelper {

    /**
     * 合同文档的文件后缀
     */
    public static String getDocFileSuffix() {
        return ".docx";
    }
}
