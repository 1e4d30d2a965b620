package shz.spring.redis;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.ConfigurableApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import shz.core.PRException;
import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisConnectionTest {

    @Test
    void urlWithPasswordAndDatabaseReachesServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(port),
                "--requirepass", "secret", "--save", "", "--appendonly", "no").start();
        try {
            for (int i = 0; i < 50 && !ping(port); i++) Thread.sleep(100);
            try (ConfigurableApplicationContext app = TestApp.run(TestApp.class, "spring.redis.redisson.enabled=false",
                    "spring.redis.url=redis://user:secret@127.0.0.1:" + port, "spring.redis.database=3")) {
                assertTrue(app.getBean(RedisService.class).set("k", "v"));
            }
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.auth("secret");
                jedis.select(3);
                assertEquals("\"v\"", jedis.get("k"));
            }
        } finally {
            server.destroy();
        }
    }

    private static boolean ping(int port) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            jedis.connect();
            return true;
        } catch (JedisConnectionException e) {
            return false;
        }
    }

    @Test
    void urlWithoutPortUsesRedisPort() {
        RedisProperties properties = new RedisProperties();
        properties.setUrl("redis://127.0.0.1");
        assertTrue(new RedisCacheManager(properties).service().set("rc:k", "v"));
    }

    @Test
    void urlOfAnotherSchemeFails() {
        RedisProperties properties = new RedisProperties();
        properties.setUrl("http://127.0.0.1:6379");
        PRException e = assertThrows(PRException.class, () -> new RedisCacheManager(properties));
        assertEquals("非法url:http://127.0.0.1:6379", e.getMessage());
    }
}
