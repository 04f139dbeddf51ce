/*
 * Platform stand-in (kd.bos): a business error whose message is shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
