/*
 * Implements the CacheManager hooks on Redis through Jedis, creating one RedisService per database
 * index on demand. The constructor turns RedisProperties into a shared client configuration and
 * creates the service for the configured database. It then sets up a time wheel for delayed
 * deletes and replays any deletes still recorded in the DELETE_CACHE set. GetJco operations read a
 * value, hash field, list or set, and after() writes a loaded value back with its expiry. Other
 * operations, handled as DelJco, delete the key or hash field plus keys matched by regex. Null
 * results are tracked in a hash of possible nulls and in a sorted set scored by time, so isNull
 * can expire them by age.
 */
package shz.spring.redis;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

import shz.core.NullHelp;
import shz.core.PRException;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.cl.ClassLoaderHelp;
import shz.core.msg.ServerFailureMsg;
import shz.core.timewheel.BSTQueueSingleTimeWheel;
import shz.spring.BeanContainer;
import shz.spring.DefaultUncaughtExceptionHandler;

/**
 * Redis 缓存管理器
 */
public class RedisCacheManager extends CacheManager {
    /**
     * Keyed by database index and filled only inside service(db); the entry for
     * properties.getDatabase() is created by the constructor.
     */
    protected final  Map<Integer, RedisService>      services = new ConcurrentHashMap<>();
    /** redis配置 */
    protected final  RedisProperties                 properties;
    /** 客户端配置 */
    protected final  JedisClientConfiguration        clientConfiguration;
    /** 默认服务 */
    protected final  RedisService                    service;
    /** 缓存对象延迟删除时间轮 */
    protected final  BSTQueueSingleTimeWheel<RedisCacheParam> timeWheel;

    /**
     * Order matters here: clientConfiguration must be built before service(...) is called, and
     * service must exist before the time wheel and the DELETE_CACHE replay, because both use its
     * template.
     */
    public RedisCacheManager(RedisProperties properties) {
        this.properties = properties;
        JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
        if (properties.isSsl()) {
            builder.useSsl();
        }
        // One value sets both the read timeout and the connect timeout.
        if (properties.getTimeout() != null) {
            Duration timeout = properties.getTimeout();
            builder.readTimeout(timeout).connectTimeout(timeout);
        }
        if (NullHelp.nonBlank(properties.getClientName())) {
            builder.clientName(properties.getClientName());
        }
        // Pooling is configured only when GenericObjectPoolConfig from commons-pool2 can be loaded
        // and Jedis properties are present; otherwise the client is built without usePooling.
        Class<?> cls = ClassLoaderHelp.load(
                "org.apache.commons.pool2.impl.GenericObjectPoolConfig", true, ClassLoaderHelp.get());
        if (cls != null) {
            RedisProperties.Jedis jedis = properties.getJedis();
            if (jedis != null) {
                JedisPoolConfig poolConfig = defaultPoolConfig();
                RedisProperties.Pool pool = jedis.getPool();
                if (pool != null) {
                    // Configured pool values always replace the defaults for max total, max idle
                    // and min idle, but replace the eviction interval and max wait only when those
                    // are set.
                    poolConfig.setMaxTotal(pool.getMaxActive());
                    poolConfig.setMaxIdle(pool.getMaxIdle());
                    poolConfig.setMinIdle(pool.getMinIdle());
                    if (pool.getTimeBetweenEvictionRuns() != null) {
                        poolConfig.setTimeBetweenEvictionRuns(pool.getTimeBetweenEvictionRuns());
                    }
                    if (pool.getMaxWait() != null) {
                        poolConfig.setMaxWait(pool.getMaxWait());
                    }
                }
                builder.usePooling().poolConfig(poolConfig);
            }
        }
        // A rediss url turns SSL on even when the ssl flag is false; the url's host, port and
        // password are applied later, in service(db).
        if (NullHelp.nonBlank(properties.getUrl())) {
            ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
            if (connectionInfo.isUseSsl()) {
                builder.useSsl();
            }
        }
        clientConfiguration = builder.build();
        service = service(properties.getDatabase());

        // Runs each due entry: it deletes the entry's keys again and removes the entry from
        // DELETE_CACHE on the default database, which is where after() registered it.
        timeWheel = new BSTQueueSingleTimeWheel<RedisCacheParam>() {
            @Override
            protected void execute(Iterator<RedisCacheParam> iterator) {
                iterator.forEachRemaining(rcp -> {
                    RedisCacheManager.this.delete(rcp);
                    RedisCacheManager.this.service.template.opsForSet().remove(DELETE_CACHE, rcp);
                });
            }
            @Override
            protected Thread.UncaughtExceptionHandler eh() {
                return BeanContainer.get(DefaultUncaughtExceptionHandler.class);
            }
        };
        // Entries still in DELETE_CACHE at startup are deletes whose delayed run never happened,
        // so they are performed now, with each member cast back to RedisCacheParam.
        Set<Object> deleteCache = service.template.opsForSet().members(DELETE_CACHE);
        if (NullHelp.nonEmpty(deleteCache)) {
            deleteCache.forEach(rcp -> delete((RedisCacheParam) rcp));
        }
    }

    /**
     * 连接池默认配置
     */
    protected JedisPoolConfig defaultPoolConfig() {
        // Starting values that configured pool settings may override: up to 18 connections with 8
        // idle, borrowers that block when the pool is exhausted, and idle testing with a soft idle
        // eviction time of 15 minutes (1000 * 60 * 15 ms).
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMinEvictableIdleTime(null);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setFairness(false);
        poolConfig.setLifo(true);
        poolConfig.setMaxIdle(8);
        poolConfig.setMaxTotal(18);
        poolConfig.setMaxWait(null);
        poolConfig.setMinIdle(0);
        poolConfig.setSoftMinEvictableIdleTime(Duration.ofMillis(1000L * 60 * 15));
        poolConfig.setTestOnBorrow(false);
        poolConfig.setTestOnCreate(false);
        poolConfig.setTestOnReturn(false);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setTimeBetweenEvictionRuns(null);
        poolConfig.setJmxEnabled(true);
        return poolConfig;
    }

    /**
     * 解析Url为连接参数
     *
     * @param url Url
     */
    protected final ConnectionInfo parseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            // The condition is true for any scheme other than redis or rediss, and such a url is
            // passed to ServerFailureMsg.requireNon as illegal.
            ServerFailureMsg.requireNon(!"redis".equals(scheme) && !"rediss".equals(scheme), "非法url:%s", url);
            boolean useSsl = "rediss".equals(scheme);
            String password = null;
            if (uri.getUserInfo() != null) {
                password = uri.getUserInfo();
                int index = password.indexOf(':');
                if (index >= 0) {
                    password = password.substring(index + 1);
                }
            }
            return new ConnectionInfo(uri, useSsl, password);
        } catch (URISyntaxException e) {
            // A malformed url is rethrown wrapped by PRException.of.
            throw PRException.of(e);
        }
    }

    /** 解析Url得到的连接参数 */
    protected static final class ConnectionInfo {
        private final URI     uri;
        private final boolean useSsl;
        private final String  password;

        ConnectionInfo(URI uri, boolean useSsl, String password) {
            this.uri = uri;
            this.useSsl = useSsl;
            this.password = password;
        }
        public boolean isUseSsl() {
            return useSsl;
        }
        public String getHostName() {
            return uri.getHost();
        }
        public int getPort() {
            // Redis's own port 6379 when the url has none.
            return uri.getPort() < 0 ? 6379 : uri.getPort();
        }
        public String getPassword() {
            return password;
        }
    }

    // ----------------------------------------- 缓存底层 ----------------------------------------------------

    protected static final StringRedisSerializer               stringRedisSerializer               = new StringRedisSerializer();
    /**
     * Values and hash values go through valueSerializer(), which defaults to this JSON serializer,
     * while keys, hash keys and strings use the plain string serializer.
     */
    protected static final GenericJackson2JsonRedisSerializer  genericJackson2JsonRedisSerializer  = new GenericJackson2JsonRedisSerializer();

    /** 有序集合可以使空缓存自动过期 */
    private static final String NULL_CACHE      = "ZSET:NULL_CACHE";
    /** 可能返回了null的缓存key */
    private static final String POSSIBLE_CACHE  = "HASH:POSSIBLE_CACHE";
    /** 去重删除缓存 */
    private static final String DELETE_CACHE    = "SET:DELETE_CACHE";

    /** 值序列化器 */
    protected RedisSerializer<?> valueSerializer() {
        return genericJackson2JsonRedisSerializer;
    }

    /**
     * 根据数据槽获取RedisService，不存在时创建
     *
     * @param db 数据槽
     *
     * @return RedisService
     */
    public RedisService service(int db) {
        // A negative index means the configured database, so service(-1) returns the same service
        // as service().
        if (db < 0) {
            db = properties.getDatabase();
        }
        // Double-checked creation: the read without the lock serves existing services, and the
        // second read under the lock keeps two threads from building two templates for the same
        // index.
        RedisService service = services.get(db);
        if (service == null) {
            synchronized (this) {
                service = services.get(db);
                if (service == null) {
                    final RedisTemplate<String, Object> template = new RedisTemplate<>();
                    RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
                    // A non-blank url overrides the host, port and password properties; the
                    // database index always comes from db.
                    if (NullHelp.nonBlank(properties.getUrl())) {
                        ConnectionInfo connectionInfo = parseUrl(properties.getUrl());
                        config.setHostName(connectionInfo.getHostName());
                        config.setPort(connectionInfo.getPort());
                        config.setPassword(RedisPassword.of(connectionInfo.getPassword()));
                    } else {
                        config.setHostName(properties.getHost());
                        config.setPort(properties.getPort());
                        config.setPassword(RedisPassword.of(properties.getPassword()));
                    }
                    config.setDatabase(db);
                    JedisConnectionFactory factory = new JedisConnectionFactory(config, clientConfiguration);
                    // afterPropertiesSet is called by hand on both the factory and the template,
                    // so both are initialised before the service is put in the map.
                    factory.afterPropertiesSet();

                    template.setConnectionFactory(factory);
                    template.setStringSerializer(stringRedisSerializer);
                    template.setKeySerializer(stringRedisSerializer);
                    template.setValueSerializer(valueSerializer());
                    template.setHashKeySerializer(stringRedisSerializer);
                    template.setHashValueSerializer(valueSerializer());
                    template.afterPropertiesSet();

                    service = new RedisService(template);
                    services.put(db, service);
                }
            }
        }
        return service;
    }

    public final RedisService service() {
        return service;
    }

    /**
     * 获取操作指定数据槽的服务
     *
     * @param db 数据槽ID
     */
    public static RedisService getService(int db) {
        // Returns null when BeanContainer yields no RedisCacheManager; the other static getters
        // pass that null on.
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        return redisCacheManager == null ? null : redisCacheManager.service(db);
    }

    /**
     * 获取操作配置指定数据槽的服务
     */
    public static RedisService getService() {
        RedisCacheManager redisCacheManager = BeanContainer.get(RedisCacheManager.class);
        return redisCacheManager == null ? null : redisCacheManager.service;
    }

    /**
     * 获取操作指定数据槽的模板
     *
     * @param db 数据槽ID
     */
    public static RedisTemplate<String, Object> getTemplate(int db) {
        RedisService service = getService(db);
        return service == null ? null : service.template;
    }

    /**
     * 获取操作配置指定数据槽的模板
     */
    public static RedisTemplate<String, Object> getTemplate() {
        RedisService service = getService();
        return service == null ? null : service.template;
    }

    @Override
    protected int delaySeconds() {
        // Zero disables the delayed second delete in after(); a subclass that returns a positive
        // value enables it.
        return 0;
    }

    @Override
    protected final boolean isGet(CacheParam param) {
        // Only GetJco operations count as reads; every other operation takes the delete path in
        // after().
        return param.getOperate() instanceof GetJco;
    }

    @Override
    protected final boolean isNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;
        // Entries scored earlier than now minus nullKeySeconds are removed first, and the set is
        // then scanned for this key. Example: with nullKeySeconds 60 at time T, every entry scored
        // from 0 to T - 60000 is removed, so a null recorded 30 seconds ago is still found.
        double max = System.currentTimeMillis() - (rcp.getNullKeySeconds() * 1000L);
        template.opsForZSet().removeRangeByScore(NULL_CACHE, 0, max);
        // try-with-resources closes the cursor, including on the early return.
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(NULL_CACHE, ScanOptions.NONE)) {
            String     key = getNullKey(rcp);
            Object     value;
            while (cursor.hasNext()) {
                if ((value = cursor.next().getValue()) != null && key.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    protected final String getNullKey(RedisCacheParam rcp) {
        // Example: key user with hash key 7 gives user:7, while a blank hash key gives just user.
        return NullHelp.nonBlank(rcp.hashKey) ? (rcp.getKey() + ":" + rcp.hashKey) : rcp.getKey();
    }

    @Override
    protected final Object get(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        RedisTemplate<String, Object> template = service(rcp.db).template;
        Object response = null;
        // Any operation outside the four cases leaves response null.
        switch ((GetJco) param.getOperate()) {
            case GET:
                response = template.opsForValue().get(rcp.getKey());
                break;
            case HGET:
                response = template.opsForHash().get(rcp.getKey(), rcp.hashKey);
                break;
            case LRANGE:
                // The range 0 to -1 reads the whole list.
                response = template.opsForList().range(rcp.getKey(), 0, -1);
                break;
            case SMEMBERS:
                response = template.opsForSet().members(rcp.getKey());
                break;
        }
        return response;
    }

    @Override
    protected boolean notMatch(CacheParam param) {
        return false;
    }

    @Override
    protected final long ttlMillis(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // Reads the TTL of param.getKey() from the service for the param's database.
        return service(rcp.db).ttlMills(param.getKey());
    }

    @Override
    protected final void refresh(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // Resets the key's expiry to the param's time and unit.
        service(rcp.db).template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
    }

    @Override
    protected final boolean setPossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // putIfAbsent answers true only for the call that adds the marker, so concurrent callers
        // for the same key can tell which of them was first.
        return service(rcp.db).template.opsForHash().putIfAbsent(POSSIBLE_CACHE, getNullKey(rcp), 0);
    }

    @Override
    protected final void setNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        // The score is the current time in milliseconds, which isNull later compares against
        // nullKeySeconds.
        service(rcp.db).template.opsForZSet().add(NULL_CACHE, getNullKey(rcp), System.currentTimeMillis());
    }

    @Override
    protected final void removePossibleNull(CacheParam param) {
        RedisCacheParam rcp = (RedisCacheParam) param;
        service(rcp.db).template.opsForHash().delete(POSSIBLE_CACHE, getNullKey(rcp));
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected final void after(CacheParam param, Object response) {
        // The read path writes a non-empty loaded value back; null or empty responses are not
        // stored.
        if (isGet(param)) {
            // GET 回查
            if (NullHelp.isEmpty(response)) {
                return;
            }

            RedisCacheParam rcp = (RedisCacheParam) param;
            RedisTemplate<String, Object> template = service(rcp.db).template;
            switch ((GetJco) rcp.getOperate()) {
                case GET:
                    template.opsForValue().set(rcp.getKey(), response);
                    break;
                case HGET:
                    template.opsForHash().put(rcp.getKey(), rcp.hashKey, response);
                    break;
                // Lists and sets are deleted before writing so that the loaded collection replaces
                // them rather than being appended or merged; rightPushAll keeps the collection's
                // order.
                case LRANGE:
                    template.delete(rcp.getKey());
                    template.opsForList().rightPushAll(rcp.getKey(), (Collection) response);
                    break;
                case SMEMBERS:
                    template.delete(rcp.getKey());
                    template.opsForSet().add(rcp.getKey(), ((Collection) response).parallelStream().toArray());
                    break;
                default:
                    // An unhandled operation returns before the expiry step.
                    return;
            }
            // 设置超时时间
            if (rcp.getTime() > 0) {
                template.expire(rcp.getKey(), rcp.getTime(), rcp.getUnit());
            }
        } else {
            // 插入或修改 DEL
            RedisCacheParam rcp = (RedisCacheParam) param;
            // The write path deletes at once. With a positive delaySeconds, it also records the
            // param in DELETE_CACHE on the default database and schedules a second delete on the
            // time wheel.
            delete(rcp);
            int delaySeconds = delaySeconds();
            if (delaySeconds > 0) {
                service.template.opsForSet().add(DELETE_CACHE, rcp);
                timeWheel.push(delaySeconds, rcp);
            }
        }
    }

    private void delete(RedisCacheParam rcp) {
        RedisTemplate<String, Object> template = service(rcp.db).template;
        // Only DEL and HDEL are handled; any other operation returns without touching the regex
        // keys.
        switch ((DelJco) rcp.getOperate()) {
            case DEL:
                template.delete(rcp.getKey());
                break;
            case HDEL:
                template.opsForHash().delete(rcp.getKey(), rcp.hashKey);
                break;
            default:
                return;
        }
        // 按正则删除关联的key
        if (NullHelp.nonEmpty(rcp.getKeys())) {
            // Related keys matched by the patterns in getKeys() are removed through
            // RedisService.delByRegex on the same database.
            service(rcp.db).delByRegex(rcp.getKeys());
        }
    }
}
