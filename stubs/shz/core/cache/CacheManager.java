/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.cache;

import java.util.function.Supplier;

import shz.core.NullHelp;

/**
 * Read-through cache: a read answers from the cache, else from the loader, remembering repeated
 * empty answers; a write runs the loader, then lets after() clear what it touched.
 */
public abstract class CacheManager {

    @SuppressWarnings("unchecked")
    public final <T> T cache(CacheParam param, Supplier<T> loader) {
        if (!isGet(param)) {
            T response = loader.get();
            after(param, response);
            return response;
        }
        if (isNull(param)) return null;
        Object cached = get(param);
        if (NullHelp.nonEmpty(cached) && !notMatch(param)) {
            // less than a third of the expiry left: extend it again
            long ttl = ttlMillis(param);
            if (ttl >= 0 && ttl < param.getUnit().toMillis(param.getTime()) / 3) refresh(param);
            return (T) cached;
        }
        T response = loader.get();
        if (NullHelp.isEmpty(response)) {
            // the first empty answer is only noted; one that repeats is remembered as null
            if (!setPossibleNull(param)) setNull(param);
        } else {
            removePossibleNull(param);
        }
        after(param, response);
        return response;
    }

    /**
     * Seconds after a write to delete once more; 0 for none.
     */
    protected int delaySeconds() {
        return 0;
    }

    protected abstract boolean isGet(CacheParam param);

    protected abstract boolean isNull(CacheParam param);

    protected abstract Object get(CacheParam param);

    /**
     * Whether a cached value does not fit the param and must be loaded anew.
     */
    protected abstract boolean notMatch(CacheParam param);

    protected abstract long ttlMillis(CacheParam param);

    protected abstract void refresh(CacheParam param);

    /**
     * @return true when the empty answer is noted for the first time
     */
    protected abstract boolean setPossibleNull(CacheParam param);

    protected abstract void setNull(CacheParam param);

    protected abstract void removePossibleNull(CacheParam param);

    protected abstract void after(CacheParam param, Object response);
}
