/*
 * Platform stand-in (kd.bos): the base data an org may use are the rows whose "useorg" list, in the
 * user's data file, holds that org's id.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
