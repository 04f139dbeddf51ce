/*
 * Platform stand-in (kd.bos): calls a method of an app's service by name. metadata.json maps the
 * service name to its class under "services"; an error of the service is thrown on as it is.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String className = DataStore.META.getJSONObject("services").getString(serviceName);
        try {
            if (className == null) {
                throw new KDBizException("service not found: " + cloudId + "/" + appId + "/" + serviceName);
            }
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(service.newInstance(), args);
                }
            }
            throw new KDBizException("method not found: " + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.toString());
        }
    }
}
