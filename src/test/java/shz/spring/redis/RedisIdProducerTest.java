package shz.spring.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

import shz.spring.TestApp;

import static org.junit.jupiter.api.Assertions.*;

class RedisIdProducerTest {

    @Test
    void idsRiseAcrossBatchesAndProducers() throws Exception {
        try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class, "spring.redis.redisson.enabled=false")) {
            RedisTemplate<String, Object> template = RedisCacheManager.getTemplate();
            template.delete(List.of("ri:a", "ri:b", "ri:c"));
            RedisIdProducer first = new RedisIdProducer(template, "ri:a", 3);
            List<Long> ids = new ArrayList<>();
            for (int i = 0; i < 7; i++) ids.add(first.next());
            assertEquals(LongStream.rangeClosed(1000001, 1000007).boxed().toList(), ids);
            // a second producer on the same key continues after what the first reserved
            assertEquals(1000010L, new RedisIdProducer(template, "ri:a", 3).next());
            // no template given: fetched from the running application on first use
            RedisIdProducer late = new RedisIdProducer("ri:b", 2);
            assertEquals(List.of(1000001L, 1000002L, 1000003L), List.of(late.next(), late.next(), late.next()));
            // callers that use up a batch while another refills it: each id once, none fails
            RedisIdProducer shared = new RedisIdProducer(template, "ri:c", 2);
            Set<Long> seen = ConcurrentHashMap.newKeySet();
            ExecutorService pool = Executors.newFixedThreadPool(16);
            List<Future<?>> calls = new ArrayList<>();
            for (int i = 0; i < 20000; i++) calls.add(pool.submit(() -> assertTrue(seen.add(shared.next()))));
            for (Future<?> call : calls) call.get();
            pool.shutdown();
        }
    }
}
