/*
 * Stores, reads and deletes verification-code strings in Redis for the abstract verify manager.
 * Values are written with a lifetime in seconds, and reads turn the stored object into a string
 * with Help.toString. The template is either passed in or assigned later from RedisCacheManager.
 */
package shz.spring.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.verify.AbstractVerifyManager;
import shz.core.verify.Verifiable;
import shz.spring.BeanContainer;

/**
 * Redis-验证码管理器
 */
public abstract class RedisVerifyManager<T extends Verifiable> extends AbstractVerifyManager<T> {
    protected RedisTemplate<String,Object> template;

    protected RedisVerifyManager(RedisTemplate<String,Object> template) {
        this.template = template;
    }
    protected RedisVerifyManager() {
        // The template is null until the callback handed to BeanContainer runs, so put, get and
        // delete need that to happen first.
        BeanContainer.set(() -> template = RedisCacheManager.getTemplate());
    }

    /**
     * 存放值
     *
     * @param key 键
     * @param value 值
     * @param expireSeconds 过期时长
     */
    @Override protected final void put(String key, String value, int expireSeconds) {
        template.opsForValue()
                .set(key, value, expireSeconds, TimeUnit.SECONDS);
    }

    /**
     * 获取值
     *
     * @param key 键
     * @return 值
     */
    @Override protected final String get(String key) {
        return Help.toString(template.opsForValue().get(key));
    }

    /**
     * 删除值
     *
     * @param key 键
     */
    @Override protected final void delete(String key) {
        template.delete(key);
    }

}
