/*
 * Platform stand-in (kd.bos): opens a transaction on the stand-in's store.
 */
package kd.bos.db.tx;

public class TX {
    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
