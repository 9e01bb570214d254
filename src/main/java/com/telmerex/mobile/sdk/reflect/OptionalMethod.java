package com.telmerex.mobile.sdk.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Checks for the presence of a specific method, later calling it if it is available.
 *
 * @param <T> type of the object the method is called on.
 */
class OptionalMethod<T> {

    /**
     * The return type of the method to be called or {@code null} to match all return types.
     */
    private final Class<?> returnType;
    private final String methodName;
    private final Class[] methodParams;

    /**
     * @param returnType   the type of the return value of the method to be called, or {@code null}
     *                     to accept any return type.
     * @param methodName   the name of the method to be called
     * @param methodParams the types of the parameters of the method to be called.
     */
    @SuppressWarnings("unchecked")
    public OptionalMethod(Class<?> returnType, String methodName, Class... methodParams) {
        this.returnType = returnType;
        this.methodName = methodName;
        this.methodParams = methodParams;
    }

    /**
     * Returns the method if it exists in {@code c} with a matching return type, {@code null} otherwise.
     */
    private Method findMethod(Class<?> c) {
        if (methodName == null) {
            return null;
        }

        // getMethod also finds inherited public methods, so one declared in a superclass or
        // interface matches too.
        Method m = getPublicMethod(c, methodName, methodParams);
        // A declared return type that is a subtype of returnType is accepted. A null returnType
        // accepts any type, including void.
        if (m != null &&
                (returnType == null || returnType.isAssignableFrom(m.getReturnType()))) {
            return m;
        } else {
            return null;
        }
    }

    /**
     * Gets the named public method or {@code null} if it doesn't exist.
     */
    private static Method getPublicMethod(Class<?> clazz, String methodName, Class[] parameterTypes) {
        Method method = null;
        try {
            // An absent method throws NoSuchMethodException, which is mapped to null below.
            method = clazz.getMethod(methodName, parameterTypes);
            int methodModifiers = method.getModifiers();
            if ((methodModifiers & Modifier.PUBLIC) == 0) {
                method = null;
            }
        } catch (NoSuchMethodException ignored) {
        }
        return method;
    }

    public Object invoke(T recipient, Object... args) throws InvocationTargetException {
        // recipient must not be null. The lookup runs again on every call because nothing is
        // cached.
        Method m = findMethod(recipient.getClass());
        if (m == null) {
            // Here an absent method is treated as a programming error. invokeOptional returns null
            // for the same case.
            throw new AssertionError("Method " + methodName + " not supported for object " + recipient);
        }
        try {
            return m.invoke(recipient, args);
        } catch (IllegalAccessException e) {
            AssertionError error = new AssertionError("Unexpectedly could not call: " + m);
            error.initCause(e);
            throw error;
        }
    }

    public boolean isSupported(T recipient) {
        return findMethod(recipient.getClass()) != null;
    }

    public Object invokeOptional(T recipient, Object... args) throws InvocationTargetException {
        Method method = findMethod(recipient.getClass());
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(recipient, args);
        } catch (IllegalAccessException e) {
            // An inaccessible method counts as absent. Null is also returned for void or
            // null-returning methods, so callers cannot tell these cases apart.
            return null;
        }
    }

    /**
     * Like {@link #invokeOptional}, rethrowing runtime exceptions of the target unchecked.
     */
    public Object invokeOptionalUnchecked(T recipient, Object... args) {
        try {
            return invokeOptional(recipient, args);
        } catch (InvocationTargetException e) {
            // Runtime exceptions from the target pass through unchanged. Checked exceptions and
            // Errors are wrapped in an AssertionError with the target as its cause.
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException)
                throw (RuntimeException) target;
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(target);
            throw error;
        }
    }

    /**
     * Like {@link #invoke}, rethrowing runtime exceptions of the target unchecked.
     */
    public Object invokeUnchecked(T recipient, Object... args) {
        try {
            return invoke(recipient, args);
        } catch (InvocationTargetException e) {
            // Same unwrapping as invokeOptionalUnchecked, but a missing method still throws
            // AssertionError from invoke.
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException)
                throw (RuntimeException) target;
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(target);
            throw error;
        }
    }
}
