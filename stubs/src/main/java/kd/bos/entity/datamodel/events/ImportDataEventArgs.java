/*
 * Platform stand-in (kd.bos): raised after a source row was put into the form's data model.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
