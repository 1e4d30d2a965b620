/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToList {
    private ToList() {
    }

    /**
     * Collects into a list sized for the expected number of elements.
     */
    public static <T> List<T> explicitCollect(Stream<T> stream, int size) {
        return stream.collect(Collectors.toCollection(() -> new ArrayList<>(size)));
    }
}
