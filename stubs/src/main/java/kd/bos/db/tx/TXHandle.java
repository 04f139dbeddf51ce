/*
 * Platform stand-in (kd.bos): a transaction; closing one that is marked for rollback restores the
 * store as it was when the transaction began.
 */
package kd.bos.db.tx;

import kd.bos.orm.DataStore;

public class TXHandle {
    private final String snapshot = DataStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void close() {
        if (rollback) {
            DataStore.restore(snapshot);
        }
    }
}
