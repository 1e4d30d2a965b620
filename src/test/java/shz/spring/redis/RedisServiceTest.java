package shz.spring.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisServiceTest {
    static ConfigurableApplicationContext ctx;
    static RedisService                   service;

    @BeforeAll
    static void start() {
        ctx = TestApp.run(TestApp.class, "spring.redis.redisson.enabled=false");
        service = ctx.getBean(RedisService.class);
        service.delByRegex("rs:*");
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @Test
    void serviceWorksOnItsDatabase() {
        RedisCacheManager manager = ctx.getBean(RedisCacheManager.class);
        RedisService db2 = manager.service(2);
        assertSame(db2, RedisCacheManager.getService(2));
        assertSame(service, manager.service(-1));
        db2.set("rs:db", 1);
        assertEquals(1, RedisCacheManager.getTemplate(2).opsForValue().get("rs:db"));
        assertNull(RedisCacheManager.getTemplate().opsForValue().get("rs:db"));
        db2.del("rs:db");
    }

    @Test
    void scansVisitUntilTheVisitorStops() {
        for (int i = 0; i < 5; i++) {
            service.template().opsForHash().put("rs:hash", "f" + i, i);
            service.template().opsForSet().add("rs:set", i);
            service.template().opsForZSet().add("rs:zset", "m" + i, i);
        }
        List<Object> seen = new ArrayList<>();
        service.hScan("rs:hash", (k, v) -> seen.add(k) && false);
        service.sScan("rs:set", seen::add);
        service.zScan("rs:zset", (s, v) -> seen.add(v) && false);
        assertEquals(11, seen.size());
        seen.clear();
        service.hScan("rs:hash", "f1", 0, (k, v) -> seen.add(v) && false);
        assertEquals(List.of(1), seen);
        assertEquals(Set.of("rs:hash", "rs:set", "rs:zset"), service.scanKeys("rs:*s*"));
    }

    @Test
    void setVariantsKeepTheirConditionsAndExpiry() {
        assertTrue(service.setNx("rs:a", 1));
        assertFalse(service.setNx("rs:a", 2));
        assertFalse(service.setXx("rs:b", 1));
        assertTrue(service.setXx("rs:a", 3));
        assertEquals(3, service.template().opsForValue().get("rs:a"));
        assertEquals(-1, service.ttlMills("rs:a"));
        assertEquals(-2, service.ttlMills("rs:missing"));
        assertTrue(service.setEx("rs:ex", 1, 10));
        long ttl = service.ttlMills("rs:ex");
        assertTrue(ttl > 9000 && ttl <= 10000, "ttl " + ttl);
        assertTrue(service.setNxPx("rs:px", 1, 100));
        assertFalse(service.setNxEx("rs:px", 1, 10));
        assertTrue(service.setXxPx("rs:px", 2, 5000));
        ttl = service.ttlMills("rs:px");
        assertTrue(ttl > 4000 && ttl <= 5000, "ttl " + ttl);
        assertFalse(service.setXxEx("rs:none", 1, 10));
        assertTrue(service.setPx("rs:short", 1, 50));
        assertTrue(service.setNxEx("rs:short2", 1, 1));
        assertTrue(service.ttlMills("rs:short") <= 50);
    }

    @Test
    void delAndDelByRegex() {
        for (String k : new String[]{"rs:x:1", "rs:x:2", "rs:y:1", "rs:z", "rs:w"}) service.set(k, k);
        assertEquals(2L, service.delByRegex("rs:x:*"));
        assertEquals(0L, service.delByRegex("rs:x:*"));
        assertEquals(2L, service.delByRegex("rs:y:*", " ", "rs:z", "rs:y:1"));
        assertEquals(1L, service.del("rs:w"));
        assertEquals(0L, service.del("rs:w"));
        service.set("rs:v", 1);
        assertEquals(1L, service.del("rs:v", "rs:w"));
    }

    @Test
    void bitsAndSetMembership() {
        assertFalse(service.setBit("rs:bits", 7, true));
        assertTrue(service.getBit("rs:bits", 7));
        assertFalse(service.getBit("rs:bits", 6));
        assertTrue(service.setBit("rs:bits", 7, false));
        // true only when the value was added
        assertTrue(service.sAddIfAbsent("rs:members", "a"));
        assertFalse(service.sAddIfAbsent("rs:members", "a"));
        assertEquals(Set.of("a"), service.template().opsForSet().members("rs:members"));
    }

    @Test
    void zRemoveAndZExist() {
        for (int i = 1; i <= 10; i++) service.template().opsForZSet().add("rs:scores", "m" + i, i);
        assertEquals(3L, service.zRemove("rs:scores", (score, v) -> score > 7));
        assertEquals(0L, service.zRemove("rs:scores", "none*", 0, null));
        // members scored up to scoreMax go first
        assertFalse(service.zExist("rs:scores", (score, v) -> "m2".equals(v), 2));
        assertEquals(5L, service.template().opsForZSet().size("rs:scores"));
        assertTrue(service.zExist("rs:scores", (score, v) -> "m5".equals(v), 2));
        assertTrue(service.zExist("rs:scores", null, 6));
        assertFalse(service.zExist("rs:scores", null, 7));
    }
}
