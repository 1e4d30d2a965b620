/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import shz.core.constant.NullConstant;

public final class AccessibleCacheHelp {
    private AccessibleCacheHelp() {
    }

    /** class -> accessible fields by name, a subclass's field hiding its superclass's */
    private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

    private static Map<String, Field> fields(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            Map<String, Field> map = new LinkedHashMap<>();
            for (Field f : AccessibleHelp.fields(c)) {
                if (f.trySetAccessible()) map.putIfAbsent(f.getName(), f);
            }
            return Collections.unmodifiableMap(map);
        });
    }

    /**
     * Calls the function for each field of the object's class, and sets the field to the result
     * unless it is NullConstant.OBJECT.
     */
    public static void setField(Object obj, BiFunction<Map<String, Field>, Field, Object> func) {
        Map<String, Field> map = fields(obj.getClass());
        for (Field f : map.values()) {
            Object value = func.apply(map, f);
            if (value != NullConstant.OBJECT) AccessibleHelp.setField(f, obj, value);
        }
    }
}
