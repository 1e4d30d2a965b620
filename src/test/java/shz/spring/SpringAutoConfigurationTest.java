package shz.spring;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.PRException;
import shz.core.api.doc.ApiDocDtoHandler;
import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;
import shz.spring.translate.DefaultSchemeHandler;
import shz.spring.translate.TranslateHandler;

import static org.junit.jupiter.api.Assertions.*;

class SpringAutoConfigurationTest {

    @Test
    void startRegistersBeansThatBeanContainerServes() {
        try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class)) {
            RedisCacheManager manager = ctx.getBean(RedisCacheManager.class);
            assertSame(manager, BeanContainer.get(RedisCacheManager.class));
            assertSame(manager.service(), ctx.getBean(RedisService.class));
            assertNotNull(ctx.getBean(DefaultUncaughtExceptionHandler.class));
            assertNotNull(ctx.getBean("redisTemplate", RedisTemplate.class));
            assertNotNull(ctx.getBean(DefaultSchemeHandler.class));
            assertNotNull(BeanContainer.get(TranslateHandler.class));
            assertNotNull(ctx.getBean(ApiDocDtoHandler.class));
        }
        assertNull(BeanContainer.get(RedisCacheManager.class));
    }

    @Test
    void redissonClientWorksUntilTheContextCloses() {
        RedissonClient client;
        try (ConfigurableApplicationContext ctx = TestApp.run(TestApp.class)) {
            client = ctx.getBean(RedissonClient.class);
            client.getBucket("rd:bucket").set("v");
            assertEquals("v", client.getBucket("rd:bucket").getAndDelete());
        }
        assertTrue(client.isShutdown());
    }

    @Test
    void settingsDropTheirBeans() {
        try (ConfigurableApplicationContext ctx = TestApp.run(Aspect.class, "spring.redis.enabled=false",
                "spring.redis.redisson.enabled=false", "handler.aspect=false")) {
            assertTrue(ctx.getBeansOfType(RedisCacheManager.class).isEmpty());
            assertTrue(ctx.getBeansOfType(RedisService.class).isEmpty());
            assertTrue(ctx.getBeansOfType(RedissonClient.class).isEmpty());
            assertFalse(ctx.containsBean("aspectAnnotationAdvice"));
            assertFalse(ctx.containsBean("aspectAnnotationAdvisor"));
            assertEquals("plain", ctx.getBean(Target.class).plain());
        }
    }

    static class OwnApiDoc implements ApiDocDtoHandler {
    }

    static class OwnBeans {
        @Bean
        OwnApiDoc ownApiDoc() {
            return new OwnApiDoc();
        }
    }

    @Test
    void applicationBeanWins() {
        try (ConfigurableApplicationContext ctx = TestApp.run(OwnBeans.class)) {
            assertTrue(ctx.getBean(ApiDocDtoHandler.class) instanceof OwnApiDoc);
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface First {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @interface Second {
    }

    static final List<String> calls = new ArrayList<>();

    static class Recorder<A extends java.lang.annotation.Annotation> extends AspectAnnotationHandler.InterceptorInfo<A> {
        Recorder(Class<A> cls) {
            super(cls);
        }

        @Override
        protected Object intercept(A annotation, Method method, Object[] args, Supplier<Object> next) {
            calls.add(annotation.annotationType().getSimpleName() + ":" + method.getName());
            return next.get();
        }
    }

    static class Target {
        @First
        @Second
        public String both(String s) {
            calls.add("target");
            return s;
        }

        public String plain() {
            return "plain";
        }

        @First
        public void fail() throws IOException {
            throw new IOException("checked");
        }
    }

    static class Aspect {
        @Bean
        AspectAnnotationHandler aspectAnnotationHandler() {
            return () -> List.of(new Recorder<>(First.class), new Recorder<>(Second.class));
        }

        @Bean
        Target target() {
            return new Target();
        }
    }

    @Test
    void interceptorsWrapAnnotatedMethods() throws Exception {
        try (ConfigurableApplicationContext ctx = TestApp.run(Aspect.class, "spring.redis.redisson.enabled=false")) {
            Target target = ctx.getBean(Target.class);
            calls.clear();
            assertEquals("x", target.both("x"));
            // the last in list order is outermost, the first runs nearest the method
            assertEquals(List.of("Second:both", "First:both", "target"), calls);
            calls.clear();
            assertEquals("plain", target.plain());
            assertTrue(calls.isEmpty());
            PRException e = assertThrows(PRException.class, target::fail);
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
