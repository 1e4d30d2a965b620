/*
 * Registers default Spring beans that each back off when the application defines its own: an
 * uncaught-exception handler, annotation-driven method interception, a Redis chain (cache manager,
 * service, template), a Redisson client, translation handlers and an API-doc handler. Several
 * beans depend on earlier ones through conditions, so RedisService exists only if
 * RedisCacheManager does, and TranslateHandler only if a scheme handler does. With
 * proxyBeanMethods off, bean methods are not intercepted, so each dependency arrives as a method
 * parameter rather than by calling another bean method.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.aopalliance.aop.Advice;
import org.aopalliance.intercept.MethodInterceptor;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.PRException;
import shz.core.api.doc.ApiDocDtoHandler;
import shz.core.msg.ServerFailureMsg;
import shz.spring.api.doc.DefaultApiDocDtoHandler;
import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;
import shz.spring.translate.AbstractSchemeHandler;
import shz.spring.translate.DefaultSchemeHandler;
import shz.spring.translate.TranslateHandler;

@Configuration(proxyBeanMethods = false)
class SpringAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(DefaultUncaughtExceptionHandler.class)
    DefaultUncaughtExceptionHandler defaultUncaughtExceptionHandler() {
        return new DefaultUncaughtExceptionHandler();
    }

    @Bean(name = "aspectAnnotationAdvice")
    @ConditionalOnProperty(name = "handler.aspect", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(AspectAnnotationHandler.class)
    Advice aspectAnnotationAdvice(final AspectAnnotationHandler aspectAnnotationHandler) {
        // The interceptor list is fetched on every call, not captured once, so each invocation
        // sees the handler's current list.
        return (MethodInterceptor) invocation -> {
            final List<AspectAnnotationHandler.InterceptorInfo<?>> interceptorInfoList = aspectAnnotationHandler.interceptorInfoList();
            ServerFailureMsg.requireNonEmpty(interceptorInfoList, "注解切面列表为空");
            final Method method = invocation.getMethod();
            final Object[] args = invocation.getArguments();
            // Starts the chain with the real target call; an AtomicReference is used because the
            // lambdas below need a mutable holder they can read and replace.
            final AtomicReference<Supplier<Object>> supplier = new AtomicReference<>(
                    () -> {
                        try {
                            return invocation.proceed();
                        } catch (final Throwable t) {
                            // Supplier cannot throw checked exceptions, so any Throwable from
                            // proceed is wrapped into a PRException to leave the lambda.
                            throw PRException.of(t);
                        }
                    }
            );
            for (final AspectAnnotationHandler.InterceptorInfo<?> interceptorInfo : interceptorInfoList) {
                final Annotation annotation = method.getAnnotation(interceptorInfo.cls);
                if (annotation == null) {
                    continue;
                }
                // Wrap the current chain so each matching interceptor delegates to the previous one
                final Supplier<Object> previous = supplier.get();
                // Because each wrap encloses the one before, the last matching interceptor in list
                // order runs outermost: for a list [A, B] where both annotations are present, B is
                // called first and its supplier runs A, whose supplier runs the target.
                supplier.set(() -> interceptorInfo.invoke(method, args, previous));
            }
            // When no listed annotation is on the method, the supplier is still the plain proceed
            // call, so the invocation passes straight through.
            return supplier.get().get();
        };
    }

    @Bean(name = "aspectAnnotationAdvisor")
    @ConditionalOnBean(name = "aspectAnnotationAdvice")
    Advisor aspectAnnotationAdvisor(
            final AspectAnnotationHandler aspectAnnotationHandler,
            @Qualifier("aspectAnnotationAdvice") final Advice aspectAnnotationAdvice
    ) {
        final AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Builds one pointcut matching any listed annotation, for example "@annotation(x.A) ||
        // @annotation(x.B)"; the list is read only once here, at bean creation.
        final String expression = aspectAnnotationHandler.interceptorInfoList()
                .stream()
                .map(interceptorInfo -> "@annotation(" + interceptorInfo.cls.getTypeName() + ")")
                .collect(Collectors.joining(" || "));
        pointcut.setExpression(expression);
        // The advisor pairs that pointcut with the advice above, so only methods carrying a listed
        // annotation reach the interceptor.
        return new DefaultPointcutAdvisor(pointcut, aspectAnnotationAdvice);
    }

    @Bean
    @ConditionalOnProperty(name = "spring.redis.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(RedisProperties.class)
    @ConditionalOnMissingBean(RedisCacheManager.class)
    RedisCacheManager redisCacheManager(RedisProperties properties) {
        return new RedisCacheManager(properties);
    }

    @Bean
    @ConditionalOnBean(RedisCacheManager.class)
    @ConditionalOnMissingBean(RedisService.class)
    RedisService redisService(RedisCacheManager redisCacheManager) {
        // The service comes from the cache manager rather than being built separately, so both
        // share whatever the manager configured.
        return redisCacheManager.service();
    }

    @Bean
    @ConditionalOnBean(RedisService.class)
    @ConditionalOnMissingBean(RedisTemplate.class)
    RedisTemplate<String, Object> redisTemplate(RedisService redisService) {
        // Likewise the template is taken from the service, completing the chain RedisProperties,
        // RedisCacheManager, RedisService, RedisTemplate.
        return redisService.template();
    }

    @Bean
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true", matchIfMissing = true)
    @ConfigurationProperties(prefix = "spring.redis.redisson.config")
    @ConditionalOnMissingBean(org.redisson.config.Config.class)
    org.redisson.config.Config config() {
        // The empty Config is filled by binding properties under spring.redis.redisson.config onto
        // it.
        return new org.redisson.config.Config();
    }

    /**
     * Calling shutdown on context close releases the Redisson client's connections.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(name = "spring.redis.redisson.enabled", havingValue = "true", matchIfMissing = true)
    @ConditionalOnBean(org.redisson.config.Config.class)
    @ConditionalOnMissingBean(RedissonClient.class)
    RedissonClient redissonClient(org.redisson.config.Config config) {
        return Redisson.create(config);
    }

    @Bean
    @ConditionalOnMissingBean(AbstractSchemeHandler.class)
    DefaultSchemeHandler defaultSchemeHandler() {
        // This default also satisfies the AbstractSchemeHandler condition on translateHandler
        // below.
        return new DefaultSchemeHandler();
    }

    @Bean
    @ConditionalOnBean(AbstractSchemeHandler.class)
    @ConditionalOnMissingBean(TranslateHandler.class)
    <A extends Annotation> TranslateHandler<A> translateHandler(AbstractSchemeHandler<A> schemeHandler) {
        // Its annotation type parameter follows from whichever scheme handler bean is injected.
        return new TranslateHandler<>(schemeHandler);
    }

    @Bean
    @ConditionalOnMissingBean(ApiDocDtoHandler.class)
    ApiDocDtoHandler apiDocDtoHandler() {
        // Used only when no other ApiDocDtoHandler bean is defined.
        return new DefaultApiDocDtoHandler();
    }
}
