package shz.spring.redis;

/**
 * 写操作后的缓存删除
 */
public enum DelJco {
    DEL,
    HDEL,
}
