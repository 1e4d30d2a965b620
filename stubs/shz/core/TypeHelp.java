/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TypeHelp {
    private TypeHelp() {
    }

    /**
     * The class bound to the type variable of superType named typeVariable, following the
     * superclasses of cls; null when it is not bound to a class.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getParameterizedType(Class<?> cls, Class<?> superType, String typeVariable) {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        for (Class<?> c = cls; c != null && c != superType; c = c.getSuperclass()) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                Type[] args = ((ParameterizedType) sup).getActualTypeArguments();
                TypeVariable<?>[] vars = c.getSuperclass().getTypeParameters();
                for (int i = 0; i < vars.length; i++) bound.put(vars[i], args[i]);
            }
        }
        for (TypeVariable<?> v : superType.getTypeParameters()) {
            if (v.getName().equals(typeVariable)) {
                Type t = v;
                while (t instanceof TypeVariable && bound.containsKey(t)) t = bound.get(t);
                return (Class<T>) toClass(t);
            }
        }
        return null;
    }

    /**
     * Every class name in a type text, e.g. java.util.Map<java.lang.String, a.B[]> gives
     * java.util.Map, java.lang.String and a.B.
     */
    public static List<String> getTypes(String typeText) {
        List<String> types = new ArrayList<>();
        for (String s : typeText.split("[^\\w.$]+")) {
            if (!s.isEmpty() && !s.equals("extends") && !s.equals("super")) types.add(s);
        }
        return types;
    }

    public static Class<?> toClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return toClass(((ParameterizedType) type).getRawType());
        return null;
    }

    public static Type[] getActualTypeArguments(Type type) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
    }
}
