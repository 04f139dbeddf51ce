/*
 * Platform stand-in (kd.bos): localized texts; the stand-in returns the given text.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
