package shz.spring.redis;

import shz.core.cache.CacheParam;

/**
 * Redis 缓存参数
 */
public class RedisCacheParam extends CacheParam {
    /** 数据槽，负数为配置的数据槽 */
    public int    db = -1;
    /** HGET/HDEL 的 hash 键 */
    public String hashKey;
}
