/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.util.Objects;

public final class Help {
    private Help() {
    }

    /**
     * OrderMsgAcceptor -> ORDER_MSG_ACCEPTOR
     */
    public static String humpToUnderlineUpperCase(String s) {
        return s.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    public static boolean isFalse(Boolean b) {
        return b == null || !b;
    }

    /**
     * true, a non-zero number, or the texts true, 1, y, yes (any case)
     */
    public static boolean isTrue(Object obj) {
        if (obj instanceof Boolean) return (Boolean) obj;
        if (obj instanceof Number) return ((Number) obj).doubleValue() != 0;
        if (obj instanceof CharSequence || obj instanceof Character) {
            String s = obj.toString().trim();
            return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes");
        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static String toString(Object obj) {
        return obj == null ? null : obj.toString();
    }
}
