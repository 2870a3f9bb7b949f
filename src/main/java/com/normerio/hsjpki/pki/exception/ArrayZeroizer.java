package com.normerio.hsjpki.pki.exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Overwrites sensitive data with zeros: arrays directly, other objects through their byte and int
 * array fields.
 */
public class ArrayZeroizer {

    public static void zeroize(Object o) {
        if (o == null) {
            return;
        }
        if (o instanceof byte[]) {
            Arrays.fill((byte[]) o, (byte) 0);
        } else if (o instanceof int[]) {
            Arrays.fill((int[]) o, 0);
        } else if (o instanceof char[]) {
            Arrays.fill((char[]) o, '\0');
        } else {
            for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    if (Modifier.isStatic(f.getModifiers()) || !(t == byte[].class || t == int[].class || t == char[].class)) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        zeroize(f.get(o));
                    } catch (RuntimeException | IllegalAccessException e) {
                        // a field that cannot be reached is left as it is
                    }
                }
            }
        }
    }
}
