/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    public static <T> Set<T> collect(Stream<T> stream) {
        return stream.collect(Collectors.toCollection(HashSet::new));
    }
}
