/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.enums;

public interface IEnum<K, V> {
    K getCode();

    V getValue();
}
