package shz.spring.redis;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.core.NullHelp;
import shz.core.ToSet;

/**
 * Redis高阶服务
 * 在RedisTemplate基础上提供了更高阶一些的封装功能
 */
public class RedisService {
    /**
     * The key and hash-key serializers are cast to RedisSerializer<String>, so the template must
     * use String-capable serializers for them.
     */
    protected final RedisTemplate<String, Object> template;

    public RedisService(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    /**
     * 获得模板对象
     */
    public final RedisTemplate<String, Object> template() {
        return template;
    }
    /**
     * @param v 缓存值
     * @return 值序列化
     */
    protected final byte[] serializeString(String v) {
        RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.serialize(v);
    }
    /**
     * @param v 缓存值序列化数据
     * @return 值反序列化
     */
    protected final String deserializeString(byte[] v) {
        RedisSerializer<String> serializer = template.getStringSerializer();
        return serializer.deserialize(v);
    }
    /**
     * @param key 缓存键
     * @return 缓存键序列化
     */
    protected final byte[] serializeKey(String key) {
        // The cast is unchecked, so a serializer of the wrong type only fails when serialize is
        // called.
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.serialize(key);
    }
    /**
     * @param key 键序列化数据
     * @return 缓存键反序列化
     */
    protected final String deserializeKey(byte[] key) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getKeySerializer();
        return serializer.deserialize(key);
    }
    /**
     * @param hashKey Hash键
     * @return Hash键序列化数据
     */
    protected final byte[] serializeHashKey(String hashKey) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.serialize(hashKey);
    }
    /**
     * @param hashKey Hash键序列化数据
     * @return Hash键反序列化
     */
    protected final String deserializeHashKey(byte[] hashKey) {
        RedisSerializer<String> serializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return serializer.deserialize(hashKey);
    }
    /**
     * @param value 缓存值
     * @return 值序列化数据
     */
    protected final byte[] serializeValue(Object value) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.serialize(value);
    }
    /**
     * @param value 缓存值序列化数据
     * @return 值反序列化
     */
    protected final Object deserializeValue(byte[] value) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getValueSerializer();
        return serializer.deserialize(value);
    }
    /**
     * @param value hash值
     * @return hash值序列化数据
     */
    protected final byte[] serializeHashValue(Object value) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.serialize(value);
    }
    /**
     * @param hashValue hash值序列化数据
     * @return hash值反序列化
     */
    protected final Object deserializeHashValue(byte[] hashValue) {
        RedisSerializer<Object> serializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return serializer.deserialize(hashValue);
    }

    /**
     * 扫描所有匹配的缓存键，SCAN
     * count只是每次扫描的参考数量，不是准确的返回数量
     *
     * @param pattern 匹配模式
     * @param count 相对count(可以为0)
     * @return 所有匹配模式的缓存键
     */
    public final Set<String> scanKeys(String pattern, int count) {
        // SCAN walks the keyspace in steps instead of blocking like KEYS. Keys changed during the
        // walk may be missed, and the Set absorbs duplicates that SCAN can return.
        Set<String> keys = template.execute((RedisCallback<Set<String>>) conn -> {
            Set<String> result = new HashSet<>();
            ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions().match(pattern);
            // A count of 0 or less leaves COUNT unset, so Redis uses its default hint.
            if (count > 0) builder.count(count);
            ScanOptions options = builder.build();
            Cursor<byte[]> cursor = conn.scan(options);
            String key;
            while (cursor.hasNext()) {
                key = deserializeKey(cursor.next());
                // Null or blank deserialized keys are dropped.
                if (NullHelp.nonBlank(key)) {
                    result.add(key);
                }
            }
            return result;
        });
        // A null result from execute becomes an empty set, so callers never get null.
        return NullHelp.isEmpty(keys) ? Collections.emptySet() : keys;
    }
    /**
     * 扫描所有匹配的缓存键，SCAN
     *
     * @param pattern 匹配模式
     * @return 所有匹配模式的缓存键
     */
    public final Set<String> scanKeys(String pattern) {
        return scanKeys(pattern, 0);
    }

    /**
     * 扫描Hash，HSCAN
     * @param pattern 可用于过滤hashKey(可空)
     * @param count 相对count(可以为0)
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void hScan(String collectKey, String pattern, int count, BiPredicate<Object,Object> visitor) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        // A blank pattern sends no MATCH, so every field is visited.
        if (NullHelp.nonBlank(pattern)) {
            builder.match(pattern);
        }
        if (count > 0) {
            builder.count(count);
        }
        ScanOptions options = builder.build();
        Cursor<Map.Entry<Object,Object>> cursor = template.opsForHash().scan(collectKey, options);
        // try-with-resources closes the cursor even when the visitor stops early or throws.
        try (cursor) {
            Map.Entry<Object, Object> entry;
            while (cursor.hasNext()) {
                entry = cursor.next();
                // Returning true stops after the current entry, and the remaining fields are never
                // fetched.
                if (visitor.test(entry.getKey(), entry.getValue())) break;
            }
        }
    }
    /**
     * 扫描Hash，HSCAN
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void hScan(String collectKey, BiPredicate<Object,Object> visitor) {
        hScan(collectKey, null, 0, visitor);
    }

    /**
     * 扫描Set，SSCAN
     * @param pattern 可用于过滤value(可空)
     * @param count 相对count(可以为0)
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void sScan(String collectKey, String pattern, int count, Predicate<Object> visitor) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) {
            builder.match(pattern);
        }
        if (count > 0) {
            builder.count(count);
        }
        ScanOptions options = builder.build();
        Cursor<Object> cursor = template.opsForSet().scan(collectKey, options);
        try (cursor) {
            while (cursor.hasNext()) {
                if (visitor.test(cursor.next())) break;
            }
        }
    }
    /**
     * 扫描Set，SSCAN
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void sScan(String collectKey, Predicate<Object> visitor) {
        sScan(collectKey, null, 0, visitor);
    }

    /**
     * 扫描ZSET，ZSCAN
     * @param pattern 可用于过滤value(可空)
     * @param count 相对count(可以为0)
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void zScan(String collectKey, String pattern, int count, BiPredicate<Double,Object> visitor) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) {
            builder.match(pattern);
        }
        if (count > 0) {
            builder.count(count);
        }
        ScanOptions options = builder.build();
        Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(collectKey, options);
        try (cursor) {
            ZSetOperations.TypedTuple<Object> tuple;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                if (visitor.test(tuple.getScore(), tuple.getValue())) break;
            }
        }
    }
    /**
     * 扫描ZSET，ZSCAN
     * @param visitor 遍历回调函数，返回true时终止扫描
     */
    public final void zScan(String collectKey, BiPredicate<Double,Object> visitor) {
        zScan(collectKey, null, 0, visitor);
    }

    /**
     * 设置value
     * @param key 缓存键
     * @param value 缓存值
     * @return 本次redis指令是否被执行
     */
    public final boolean set(String key, Object value) {
        // Plain SET has no condition, so this always returns true. The boolean only keeps the
        // signature in line with the NX/XX variants.
        template.opsForValue().set(key, value);
        return true;
    }
    /**
     * 设置value，EX
     * @param key 缓存键
     * @param value 缓存值
     * @param ex 过期时长(单位秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setEx(String key, Object value, int ex) {
        template.opsForValue().set(key, value, ex, TimeUnit.SECONDS);
        return true;
    }
    /**
     * 设置value，PX
     * @param key 缓存键
     * @param value 缓存值
     * @param px 过期时长(单位毫秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setPx(String key, Object value, long px) {
        template.opsForValue().set(key, value, px, TimeUnit.MILLISECONDS);
        return true;
    }
    /**
     * 设置value，NX
     * @param key 缓存键
     * @param value 缓存值
     * @return 本次redis指令是否被执行
     */
    public final boolean setNx(String key, Object value) {
        // A null reply from setIfAbsent is reported as not written.
        Boolean r = template.opsForValue().setIfAbsent(key, value);
        return r != null && r;
    }
    /**
     * 设置value，NX EX
     * @param key 缓存键
     * @param value 缓存值
     * @param ex 过期时长(单位秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setNxEx(String key, Object value, int ex) {
        Boolean r = template.opsForValue().setIfAbsent(key, value, ex, TimeUnit.SECONDS);
        return r != null && r;
    }
    /**
     * 设置value，NX PX
     * @param key 缓存键
     * @param value 缓存值
     * @param px 过期时长(单位毫秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setNxPx(String key, Object value, long px) {
        Boolean r = template.opsForValue().setIfAbsent(key, value, px, TimeUnit.MILLISECONDS);
        return r != null && r;
    }
    /**
     * 设置value，XX
     * @param key 缓存键
     * @param value 缓存值
     * @return 本次redis指令是否被执行
     */
    public final boolean setXx(String key, Object value) {
        // XX writes only when the key already exists, so a missing key returns false.
        Boolean r = template.opsForValue().setIfPresent(key, value);
        return r != null && r;
    }
    /**
     * 设置value，XX EX
     * @param key 缓存键
     * @param value 缓存值
     * @param ex 过期时长(单位秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setXxEx(String key, Object value, int ex) {
        Boolean r = template.opsForValue().setIfPresent(key, value, ex, TimeUnit.SECONDS);
        return r != null && r;
    }
    /**
     * 设置value，XX PX
     * @param key 缓存键
     * @param value 缓存值
     * @param px 过期时长(单位毫秒)
     * @return 本次redis指令是否被执行
     */
    public final boolean setXxPx(String key, Object value, long px) {
        Boolean r = template.opsForValue().setIfPresent(key, value, px, TimeUnit.MILLISECONDS);
        return r != null && r;
    }

    /**
     * 删除键
     * @param key 缓存键
     * @return 删除结果
     */
    public final Long del(String key) {
        // Turns the single-key Boolean into a count of 0 or 1 to match the varargs overload.
        Boolean r = template.delete(key);
        return r != null && r ? 1L : 0L;
    }
    /**
     * 删除键
     * @param keys 缓存键
     * @return 删除结果
     */
    public final Long del(String... keys) {
        return template.delete(Arrays.asList(keys));
    }
    /**
     * 删除匹配模式的键，SCAN+DEL
     * @param keyRegexp 匹配模式
     * @return 删除结果
     */
    public final Long delByRegex(String keyRegexp) {
        // The argument is a SCAN MATCH glob, not a regular expression. Scan and delete are
        // separate calls, so keys created in between survive.
        Set<String> ks = scanKeys(keyRegexp, 10);
        if (ks.isEmpty()) return 0L;
        return template.delete(ks);
    }
    /**
     * 删除匹配任一模式的键，SCAN+DEL，空白模式被忽略
     * @param keyRegexps 匹配模式
     * @return 删除结果
     */
    public final Long delByRegex(String... keyRegexps) {
        // Blank patterns are ignored. A key matched by several patterns is deleted once because
        // the results are merged into a set.
        Set<String> ks = ToSet.collect(
                Arrays.stream(keyRegexps)
                        .filter(NullHelp::nonBlank)
                        .map(this::scanKeys)
                        .filter(NullHelp::nonEmpty)
                        .flatMap(Collection::stream)
        );
        if (ks.isEmpty()) return 0L;
        return template.delete(ks);
    }

    /**
     * 获取指定键所对应的字符串值在某个偏移量上的位的值，GETBIT
     * @param key 缓存键
     * @param offset 偏移量
     * @return 位的值
     */
    public final Boolean getBit(String key, long offset) {
        return template.opsForValue().getBit(key, offset);
    }
    /**
     * 设置指定键key对应的字符串值在某个偏移量上的位的值，SETBIT
     * @param key 缓存键
     * @param offset 偏移量
     * @param bit 1/0
     * @return 该位原来的值
     */
    public final Boolean setBit(String key, long offset, boolean bit) {
        return template.opsForValue().setBit(key, offset, bit);
    }

    /**
     * 获取到指定的键所对应字符串值的剩余过期时间，TTL(单位毫秒)
     * @param key 缓存键
     * @return 剩余过期时间
     */
    public final long ttlMills(String key) {
        byte[] _key = serializeKey(key);
        // An empty serialized key returns 0 without calling Redis.
        if (NullHelp.isEmpty(_key)) return 0;
        // Negative PTTL replies for a key with no expiry or a missing key pass through unchanged.
        // Only a null reply becomes 0.
        Long time = template.execute((RedisCallback<Long>) con -> con.pTtl(_key, TimeUnit.MILLISECONDS));
        return time == null ? 0 : time;
    }

    /**
     * sAdd并且只在key下不存在待插入的value时才插入，在事务中执行
     * @param key 插入目标
     * @param value 待插入的value
     * @return 是否插入了value
     */
    public final boolean sAddIfAbsent(String key, Object value) {
        byte[] _key = serializeKey(key);
        // An empty serialized key or value returns false without contacting Redis.
        if (NullHelp.isEmpty(_key)) return false;
        byte[] _value = serializeValue(value);
        if (NullHelp.isEmpty(_value)) return false;

        // The commands run inside MULTI within a pipeline, where SISMEMBER's reply is null, so SADD
        // is always queued. The result is whether SADD added the value, and a null reply yields false.
        List<Object> ret = template.executePipelined((RedisCallback<Object>) con -> {
            con.multi();
            Boolean v = con.sIsMember(_key, _value);
            if (v == null || !v)
                con.sAdd(_key, _value);
            return con.exec();
        });
        Object v = ret.get(0);
        // EXEC's replies come back as one list, SADD's second.
        if (v instanceof List) v = ((List<?>) v).get(1);
        return v != null && (long) v > 0;
    }

    /**
     * zRemove，移除指定条件的value，ZSCAN+ZREM
     * @param pattern 过滤value(可空)
     * @param count 相对count(可以为0)
     * @param filter 过滤器(可空)
     * @return 移除元素个数
     */
    public final Long zRemove(String collectKey, String pattern, int count, BiPredicate<Double,Object> filter) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) {
            builder.match(pattern);
        }
        if (count > 0) {
            builder.count(count);
        }
        ScanOptions options = builder.build();
        Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(collectKey, options);
        List<Object> rm;
        try (cursor) {
            rm = new LinkedList<>();
            ZSetOperations.TypedTuple<Object> tuple;
            Object v;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                v = tuple.getValue();
                // A null filter collects every member the scan returns, subject to the pattern.
                if (filter != null && !filter.test(tuple.getScore(), v)) continue;
                rm.add(v);
            }
        }
        // Skips the call when nothing matched, because Redis rejects ZREM with no members.
        if (rm.isEmpty()) return 0L;
        // Members added after the scan are not removed.
        return template.opsForZSet().remove(collectKey, rm.toArray());
    }
    /**
     * zRemove，移除指定条件的value，ZSCAN+ZREM
     * @param filter 过滤器(可空)
     * @return 移除元素个数
     */
    public final Long zRemove(String collectKey, BiPredicate<Double,Object> filter) {
        return zRemove(collectKey, null, 0, filter);
    }
    /**
     * zExist，检测是否存在指定条件的value，ZSCAN
     * @param pattern 过滤value(可空)
     * @param count 相对count(可以为0)
     * @param filter 过滤器(可空)
     * @param scoreMax 分数上限，分数在0到此值之间的元素会先被移除，ZREMRANGEBYSCORE
     * @return 是否存在
     */
    public final boolean zExist(String collectKey, String pattern, int count, BiPredicate<Double,Object> filter, double scoreMax) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(pattern)) {
            builder.match(pattern);
        }
        if (count > 0) {
            builder.count(count);
        }
        ScanOptions options = builder.build();
        // Side effect: members scored 0..scoreMax are deleted before the check, even when the
        // result is false. Negative scores are kept because the range starts at 0.
        template.opsForZSet().removeRangeByScore(collectKey, 0, scoreMax);
        Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(collectKey, options);
        try (cursor) {
            // With a null filter, any surviving member that matches the pattern counts as
            // existing.
            if (filter == null) return cursor.hasNext();
            ZSetOperations.TypedTuple<Object> tuple;
            Object v;
            while (cursor.hasNext()) {
                tuple = cursor.next();
                v = tuple.getValue();
                // Stops scanning at the first member the filter accepts.
                if (filter.test(tuple.getScore(), v)) return true;
            }
            return false;
        }
    }
    /**
     * zExist，检测是否存在指定条件的value，ZSCAN
     * @param filter 过滤器(可空)
     * @param scoreMax 分数上限，分数在0到此值之间的元素会先被移除，ZREMRANGEBYSCORE
     * @return 是否存在
     */
    public final boolean zExist(String collectKey, BiPredicate<Double,Object> filter, double scoreMax) {
        return zExist(collectKey, null, 0, filter, scoreMax);
    }


}
