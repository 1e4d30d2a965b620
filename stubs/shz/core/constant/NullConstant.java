/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.constant;

public final class NullConstant {
    private NullConstant() {
    }

    /** Marks "no value" where null is a value of its own. */
    public static final Object OBJECT = new Object();
}
