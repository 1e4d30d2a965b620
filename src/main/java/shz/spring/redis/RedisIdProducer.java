package shz.spring.redis;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.id.IdProducer;

/**
 * Redis-ID生产者
 */
public class RedisIdProducer implements IdProducer<Long, Object> {
    private RedisTemplate<String, Object> template;
    private final String key;
    private final int batchSize;
    private final long[] pool;
    private final AtomicInteger currentIdx = new AtomicInteger();
    /** Lock-free callers between their claim and the read of their slot */
    private final AtomicInteger reading = new AtomicInteger();

    /**
     * Seeds the counter key right away. batchSize must be positive because it sizes the pool and
     * is also the INCRBY step.
     */
    public RedisIdProducer(RedisTemplate<String, Object> template, String key, int batchSize) {
        this.key = key;
        this.batchSize = batchSize;
        this.pool = new long[batchSize];
        this.template = template;
        init();
    }
    public RedisIdProducer(RedisTemplate<String, Object> template) {
        this(template, "STRING:REDIS_ID", 1024);
    }
    /**
     * Leaves template null. The first refill in next() fetches it from RedisCacheManager and seeds
     * the key.
     */
    public RedisIdProducer(String key, int batchSize) {
        this.key = key;
        this.batchSize = batchSize;
        this.pool = new long[batchSize];
    }
    public RedisIdProducer() {
        this("STRING:REDIS_ID", 1024);
    }

    private void init() {
        // SETNX only writes a missing key, so an existing counter is never reset to
        // initialValue().
        template.opsForValue().setIfAbsent(key, initialValue());
    }

    /**
     * 返回ID初始值
     */
    protected long initialValue() {
        return 1000000;
    }

    @Override
    public final Long next() {
        int _currentIdx;
        // Fast path: a positive value before the decrement points at an unread pool slot, so no
        // lock is taken.
        reading.incrementAndGet();
        if ((_currentIdx = currentIdx.getAndDecrement()) <= 0) {
            reading.decrementAndGet();
            synchronized (this) {
                // Claimed again under the lock, so only one thread refills a used-up batch. Lock-free
                // callers may use up a refilled batch first, so the claim repeats until it gets a slot.
                while ((_currentIdx = currentIdx.getAndDecrement()) <= 0) {
                    if (template == null) {
                        template = RedisCacheManager.getTemplate();
                        init();
                    }
                    // Reserves batchSize ids in one call. With seed 1000000 and batch 1024, the
                    // first call returns 1001024 and the pool holds 1000001..1001024, smallest
                    // first.
                    Long v = template.opsForValue().increment(key, batchSize);
                    Objects.requireNonNull(v, "redis自增id失败");
                    long max = v;
                    // The old batch's slots are rewritten only once no lock-free caller is still
                    // reading one, and the count is set only once the new batch is written.
                    while (reading.get() > 0) Thread.yield();
                    for (int i = batchSize - 1; i >= 0; i--) {
                        pool[i] = max--;
                    }
                    currentIdx.set(batchSize);
                }
                // currentIdx counts the ids left, so batchSize - currentIdx walks the pool upward
                // from index 0.
                return pool[batchSize - _currentIdx];
            }
        } else {
            try {
                return pool[batchSize - _currentIdx];
            } finally {
                reading.decrementAndGet();
            }
        }
    }

    @Override
    public Object analyze(Long id) {
        return null;
    }
}
