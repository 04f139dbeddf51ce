/*
 * Platform stand-in (kd.bos): texts kept for the life of one opened form.
 */
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);
}
