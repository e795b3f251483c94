/*
 * Reflection helpers: reducing a Type to its raw Class, and testing whether a Class is a
 * primitive, String, a boxed primitive wrapper or Void.
 */
package typeutil;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public final class TypeUtils {
    /**
     * 将Type转换为Class
     */
    public static Class<?> toRawClass(Type type) {
        // Unwraps parameterized types until a Class remains, so List<String> gives List.class.
        // Wildcards, type variables, generic arrays and null all throw IllegalArgumentException.
        while (!(type instanceof Class<?>)) {
            if (type instanceof ParameterizedType) {
                type = ((ParameterizedType) type).getRawType();
            } else {
                throw new IllegalArgumentException("TODO");
            }
        }
        return (Class<?>) type;
    }

    /**
     * 返回true，如果传入的类型是一个简单类型，
     */
    public static boolean isSimpleType(Class<?> clazz) {
        // isPrimitive also covers void, so int.class, void.class and Integer.class all return
        // true.
        if (clazz.isPrimitive()) {
            return true;
        }
        if (clazz.equals(String.class)) {
            return true;
        }
        if (clazz.equals(Integer.class)) {
            return true;
        }
        if (clazz.equals(Long.class)) {
            return true;
        }
        if (clazz.equals(Double.class)) {
            return true;
        }
        if (clazz.equals(Float.class)) {
            return true;
        }
        if (clazz.equals(Boolean.class)) {
            return true;
        }
        if (clazz.equals(Short.class)) {
            return true;
        }
        if (clazz.equals(Character.class)) {
            return true;
        }
        if (clazz.equals(Byte.class)) {
            return true;
        }
        if (clazz.equals(Void.class)) {
            return true;
        }
        return false;
    }
}
