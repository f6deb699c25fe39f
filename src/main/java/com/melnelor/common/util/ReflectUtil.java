/*
 * Provides reflection helpers: one recognises setter-like methods, the other creates an instance
 * of a class named at runtime. The instance comes from the first public constructor whose
 * parameters accept the given arguments. Any failure to load, match or construct is passed to
 * ExceptionCast.cast with CREATE_INSTANCE_ERROR.
 */
package com.melnelor.common.util;

import com.melnelor.common.exception.ExceptionCast;
import com.melnelor.common.response.impl.CommonCode;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 反射工具类
 */
public class ReflectUtil {
    /**
     * 是否为设置方法：公有、名称为set加属性名、只有一个参数
     */
    public static boolean isSetMethod(Method method) {
        // length > 3 excludes a bare set(x); the return type is not checked.
        return Modifier.isPublic(method.getModifiers()) && method.getName().startsWith("set")
            && method.getName().length() > 3 && method.getParameterCount() == 1;
    }

    /**
     * 根据类名创建实例，使用参数能够匹配的公有构造方法
     *
     * @param type      实例须属于的类型
     * @param className 类名
     * @param args      构造参数
     * @return 创建的实例，失败时抛出CREATE_INSTANCE_ERROR
     */
    public static <T> T newInstance(Class<T> type, String className, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            // A class not assignable to type skips the constructor search and falls through to the
            // error.
            if (type.isAssignableFrom(clazz)) {
                for (Constructor<?> constructor : clazz.getConstructors()) {
                    // getConstructors has no fixed order, so when several constructors match,
                    // which one runs is not fixed either.
                    if (accepts(constructor.getParameterTypes(), args)) {
                        return type.cast(constructor.newInstance(args));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            LogUtil.error(e);
        }
        // Reached on every failure path: class not found, wrong type, no matching constructor or a
        // reflective error.
        ExceptionCast.cast(CommonCode.CREATE_INSTANCE_ERROR);
        return null;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        // args must not be null; a count mismatch rejects the constructor at once.
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A null argument fits any parameter, but primitive parameters never match because
            // int.class.isInstance(1) is false.
            if (args[i] != null && !parameterTypes[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
