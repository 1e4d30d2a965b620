/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core;

public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause);
    }

    /**
     * A PRException passes through as it is; anything else is wrapped.
     */
    public static PRException of(Throwable cause) {
        return cause instanceof PRException ? (PRException) cause : new PRException(cause);
    }
}
