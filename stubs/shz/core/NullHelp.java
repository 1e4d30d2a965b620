/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class NullHelp {
    private NullHelp() {
    }

    /**
     * null, empty text, empty collection, map or array (of any component type)
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean isBlank(CharSequence cs) {
        return cs == null || cs.chars().allMatch(Character::isWhitespace);
    }

    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }
}
