// Utility library stand-in: only the members the plug-in calls.
package dev.ua.theroer.magicutils.reflect;

import java.lang.reflect.Method;
import java.util.Optional;

public final class ReflectiveAccess {
    private ReflectiveAccess() { }

    public static Optional<Method> publicMethod(Class<?> type, String name, Class<?>... params) {
        try {
            return Optional.of(type.getMethod(name, params));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Empty on a null result or any failure; methods of non-public classes are opened first. */
    public static Optional<Object> invoke(Method method, Object target, Object... args) {
        try {
            method.trySetAccessible();
            return Optional.ofNullable(method.invoke(target, args));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return Optional.empty();
        }
    }

    public static <T> Optional<T> cast(Object value, Class<T> type) {
        return type.isInstance(value) ? Optional.of(type.cast(value)) : Optional.empty();
    }
}
