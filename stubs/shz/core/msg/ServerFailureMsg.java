/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.msg;

import java.util.Collection;

import shz.core.NullHelp;
import shz.core.PRException;

public final class ServerFailureMsg {
    private ServerFailureMsg() {
    }

    public static void requireNonEmpty(Collection<?> collection, String msg) {
        if (NullHelp.isEmpty(collection)) throw new PRException(msg);
    }

    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) throw new PRException(String.format(format, args));
    }
}
