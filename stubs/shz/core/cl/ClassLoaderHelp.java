/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.cl;

import java.util.HashMap;
import java.util.Map;

public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
    }

    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> cls : new Class<?>[]{boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class}) {
            PRIMITIVES.put(cls.getName(), cls);
        }
    }

    /**
     * The thread's context class loader, else the one that loaded this class.
     */
    public static ClassLoader get() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : ClassLoaderHelp.class.getClassLoader();
    }

    public static Class<?> load(String name) {
        return load(name, false, get());
    }

    /**
     * @return the class, or null when it cannot be found
     */
    public static Class<?> load(String name, boolean initialize, ClassLoader loader) {
        Class<?> cls = PRIMITIVES.get(name);
        if (cls != null) return cls;
        try {
            return Class.forName(name, initialize, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            // a nested class as javac writes it: a.B.C is a.B$C
            int i = name.lastIndexOf('.');
            return i < 0 ? null : load(name.substring(0, i) + '$' + name.substring(i + 1), initialize, loader);
        }
    }
}
