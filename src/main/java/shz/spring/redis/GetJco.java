package shz.spring.redis;

/**
 * 缓存读操作
 */
public enum GetJco {
    GET,
    HGET,
    LRANGE,
    SMEMBERS,
}
