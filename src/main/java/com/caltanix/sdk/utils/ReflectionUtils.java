package com.caltanix.sdk.utils;

/**
 * Calls into optional plug-ins that a game may or may not add, so the SDK names them only by
 * class name.
 */
public class ReflectionUtils {

    /**
     * Returns the method's result, or null when the class or method is missing or the call fails.
     */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            return Class.forName(className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return null;
        }
    }
}
