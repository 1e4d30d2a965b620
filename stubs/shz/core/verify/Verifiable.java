/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.verify;

/**
 * Something a code is sent to, such as a phone number or a mail address.
 */
public interface Verifiable {
    /**
     * The key its code is stored under
     */
    String verifyKey();
}
