package com.ai.ipu.basic.reflect;

import java.lang.reflect.Field;

/**
 * Stand-in for the com.ai.ipu.basic library's reflection helper.
 */
public class ReflectUtil {

    public static Object invokeMethod(Object obj, String methodName, Object[] params, Class<?>[] types)
            throws Exception {
        return obj.getClass().getMethod(methodName, types).invoke(obj, params);
    }

    /**
     * 设置对象的属性，属性可在父类中声明
     */
    public static void setProperty(Object obj, String fieldName, Object value) throws Exception {
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
