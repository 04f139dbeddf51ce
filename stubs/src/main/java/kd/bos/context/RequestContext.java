/*
 * Platform stand-in (kd.bos): the context of the current request, one per thread.
 */
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext context) {
        CURRENT.set(context);
    }
}
