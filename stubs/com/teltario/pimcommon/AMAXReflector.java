/*
 * Stand-in for com.teltario.pimcommon.AMAXReflector, the maker's shared reflection helper, which is
 * not served. It reaches hidden platform members by name with java.lang.reflect; every call returns
 * null (or the given default) when the class, member or call is not there.
 */
package com.teltario.pimcommon;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class AMAXReflector {

    public static Class<?> findClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class<?> getClass(String className) {
        return findClass(className);
    }

    public static Object invokeStaticMethod(String methodName, Class<?> clazz, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object invokeStatic(String methodName, Class<?> clazz, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object invokeStaticWithArgs(String methodName, Class<?> clazz, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object callFeatureMethod(String methodName, Class<?> clazz, Object... args) {
        return invoke(clazz, null, methodName, args);
    }

    public static Object invokeMethod(String methodName, Object target, Object... args) {
        return target == null ? null : invoke(target.getClass(), target, methodName, args);
    }

    public static Object getStaticField(String fieldName, Class<?> clazz, Object defaultValue) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                if (!Modifier.isStatic(field.getModifiers())) {
                    return defaultValue;
                }
                field.setAccessible(true);
                return field.get(null);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            } catch (ReflectiveOperationException | RuntimeException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static Object getStaticValue(String fieldName, Class<?> clazz, Object defaultValue) {
        return getStaticField(fieldName, clazz, defaultValue);
    }

    private static Object invoke(Class<?> clazz, Object target, String methodName, Object[] args) {
        if (clazz == null || methodName == null) {
            return null;
        }
        if (args == null) {
            args = new Object[0];
        }
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(methodName)
                        || Modifier.isStatic(method.getModifiers()) != (target == null)
                        || !accepts(method.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }
}
