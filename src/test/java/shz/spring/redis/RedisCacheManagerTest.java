package shz.spring.redis;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisCacheManagerTest {
    static ConfigurableApplicationContext ctx;
    static RedisCacheManager              manager;
    static RedisService                   service;
    static RedisTemplate<String, Object>  template;
    final AtomicInteger                   calls = new AtomicInteger();

    @BeforeAll
    static void start() {
        ctx = TestApp.run(TestApp.class, "spring.redis.redisson.enabled=false");
        manager = ctx.getBean(RedisCacheManager.class);
        service = manager.service();
        template = service.template();
        service.delByRegex("rc:*");
        service.del("HASH:POSSIBLE_CACHE", "ZSET:NULL_CACHE");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    static RedisCacheParam param(Object operate, String key, String hashKey) {
        RedisCacheParam param = new RedisCacheParam();
        param.setOperate(operate);
        param.setKey(key);
        param.hashKey = hashKey;
        param.setTime(60);
        return param;
    }

    Object read(RedisCacheParam param, Object value) {
        return manager.cache(param, () -> {
            calls.incrementAndGet();
            return value;
        });
    }

    @Test
    void readsFillFromTheLoaderWithExpiry() {
        RedisCacheParam get = param(GetJco.GET, "rc:get", null);
        assertEquals("v", read(get, "v"));
        assertEquals("v", read(get, "w"));
        long ttl = service.ttlMills("rc:get");
        assertTrue(ttl > 50000 && ttl <= 60000, "ttl " + ttl);
        // with little of its expiry left a hit extends it again
        template.expire("rc:get", 5, TimeUnit.SECONDS);
        read(get, "w");
        assertTrue(service.ttlMills("rc:get") > 50000);
        assertEquals(1, read(param(GetJco.HGET, "rc:hash", "f"), 1));
        assertEquals(List.of(1, 2), read(param(GetJco.LRANGE, "rc:list", null), List.of(1, 2)));
        assertEquals(Set.of("a", "b"), read(param(GetJco.SMEMBERS, "rc:set", null), Set.of("a", "b")));
        assertEquals(4, calls.get());
        assertEquals(1, read(param(GetJco.HGET, "rc:hash", "f"), 2));
        assertEquals(List.of(1, 2), read(param(GetJco.LRANGE, "rc:list", null), List.of(3)));
        assertEquals(Set.of("a", "b"), read(param(GetJco.SMEMBERS, "rc:set", null), Set.of("c")));
        assertEquals(4, calls.get());
        assertTrue(service.ttlMills("rc:set") > 50000);
    }

    @Test
    void repeatedEmptyAnswerIsRememberedForNullKeySeconds() throws InterruptedException {
        RedisCacheParam param = param(GetJco.HGET, "rc:empty", "f");
        param.setNullKeySeconds(1);
        assertNull(read(param, null));
        assertEquals(List.of(), read(param, List.of()));
        assertNull(read(param, "late"));
        assertEquals(2, calls.get());
        Thread.sleep(1100);
        assertEquals("late", read(param, "late"));
        assertEquals(3, calls.get());
        assertFalse(template.opsForHash().hasKey("HASH:POSSIBLE_CACHE", "rc:empty:f"));
    }

    @Test
    void writeDeletesTheKeyAndMatchingKeys() {
        for (String key : new String[]{"rc:w", "rc:w:1", "rc:w:2", "rc:other"}) service.set(key, 1);
        RedisCacheParam del = param(DelJco.DEL, "rc:w", null);
        del.setKeys("rc:w:*");
        assertEquals("saved", manager.cache(del, () -> "saved"));
        assertEquals(Set.of("rc:other"), service.scanKeys("rc:*"));
        template.opsForHash().put("rc:h", "f", 1);
        template.opsForHash().put("rc:h", "g", 2);
        manager.cache(param(DelJco.HDEL, "rc:h", "f"), () -> null);
        assertEquals(Set.of("g"), template.opsForHash().keys("rc:h"));
        service.del("rc:other", "rc:h");
    }

    @Test
    void delayedDeleteRepeatsAndIsReplayedByANewManager() throws InterruptedException {
        RedisProperties properties = ctx.getBean(RedisProperties.class);
        RedisCacheManager delayed = new RedisCacheManager(properties) {
            @Override
            protected int delaySeconds() {
                return 1;
            }
        };
        RedisCacheParam param = param(DelJco.DEL, "rc:d", null);
        service.set("rc:d", 1);
        delayed.cache(param, () -> null);
        assertFalse(service.template().hasKey("rc:d"));
        assertEquals(1L, template.opsForSet().size("SET:DELETE_CACHE"));
        // a stale value written back meanwhile goes with the second delete
        service.set("rc:d", 1);
        Thread.sleep(1500);
        assertFalse(template.hasKey("rc:d"));
        assertEquals(0L, template.opsForSet().size("SET:DELETE_CACHE"));

        template.opsForSet().add("SET:DELETE_CACHE", param(DelJco.DEL, "rc:r", null));
        service.set("rc:r", 1);
        new RedisCacheManager(properties);
        assertFalse(template.hasKey("rc:r"));
        template.delete("SET:DELETE_CACHE");
    }
}
