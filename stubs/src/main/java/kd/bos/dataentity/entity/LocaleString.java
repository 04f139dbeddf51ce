/*
 * Platform stand-in (kd.bos): a text field's value; the stand-in keeps one language.
 */
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
