package com.baidu.matt.util;

import java.lang.reflect.Field;

public class ReflectUtils {

    public static Class<?> findClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * Reads the named field, declared by the object's class or a superclass, whatever its access.
     * Returns null for a null object, a missing field or a failed read.
     */
    public static Object getFieldValue(Object obj, String fieldName) {
        if (obj == null) {
            return null;
        }
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
