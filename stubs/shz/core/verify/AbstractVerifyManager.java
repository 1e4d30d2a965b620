/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.verify;

/**
 * Stores a code for a verifiable with an expiry, and checks one; a code that matches is used up.
 */
public abstract class AbstractVerifyManager<T extends Verifiable> {

    public final void save(T verifiable, String code, int expireSeconds) {
        put(verifiable.verifyKey(), code, expireSeconds);
    }

    public final boolean verify(T verifiable, String code) {
        String key = verifiable.verifyKey();
        String stored = get(key);
        if (stored == null || !stored.equals(code)) return false;
        delete(key);
        return true;
    }

    protected abstract void put(String key, String value, int expireSeconds);

    protected abstract String get(String key);

    protected abstract void delete(String key);
}
