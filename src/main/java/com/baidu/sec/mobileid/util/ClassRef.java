/*
 * Loads a class by name; ClassNotFoundException passes to the caller.
 */
package com.baidu.sec.mobileid.util;

public class ClassRef {
    public static Class<?> forName(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }
}
