/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.cache;

import java.util.concurrent.TimeUnit;

/**
 * What one cached call reads or writes: the operation, the key, the patterns of related keys, the
 * expiry, and how long an empty answer is remembered.
 */
public class CacheParam {
    private Object   operate;
    private String   key;
    private String[] keys;
    private long     time;
    private TimeUnit unit = TimeUnit.SECONDS;
    private int      nullKeySeconds = 60;

    public Object getOperate() {
        return operate;
    }

    public void setOperate(Object operate) {
        this.operate = operate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String... keys) {
        this.keys = keys;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public int getNullKeySeconds() {
        return nullKeySeconds;
    }

    public void setNullKeySeconds(int nullKeySeconds) {
        this.nullKeySeconds = nullKeySeconds;
    }
}
