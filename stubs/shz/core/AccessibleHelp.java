/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AccessibleHelp {
    private AccessibleHelp() {
    }

    /**
     * Primitives and their boxes, text, numbers, dates and java.time types, enums; not null.
     */
    public static boolean isCommon(Class<?> cls) {
        return cls != null && (cls.isPrimitive() || cls == Boolean.class || cls == Character.class
                || CharSequence.class.isAssignableFrom(cls) || Number.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls) || cls.getName().startsWith("java.time.") || cls.isEnum());
    }

    /**
     * Declared fields of the class and its superclasses, the class's own first.
     */
    public static List<Field> fields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            fields.addAll(List.of(c.getDeclaredFields()));
        }
        return fields;
    }

    public static Object getField(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }

    public static void setField(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw PRException.of(e);
        }
    }
}
