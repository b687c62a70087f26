// Stand-in for the Windows COM bridge (com.obtenex.util): names the constant of an enumeration class by its value.
package com.obtenex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class EnumToString {

    public static String toString(Class enumClass, int value) {
        if (enumClass != null) {
            Field[] fields = enumClass.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field f = fields[i];
                Class t = f.getType();
                if (Modifier.isStatic(f.getModifiers()) && (t == int.class || t == short.class)) {
                    try {
                        if (((Number) f.get(null)).intValue() == value) {
                            return f.getName();
                        }
                    } catch (IllegalAccessException e) {
                        // not readable: keep looking
                    }
                }
            }
        }
        return Integer.toString(value);
    }
}
