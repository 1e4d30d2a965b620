package shz.spring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Serves beans to code that Spring does not create. Registered in META-INF/spring.factories, so it
 * holds the context of any Spring Boot application that has this jar once that context has
 * refreshed, until it closes.
 */
public final class BeanContainer implements ApplicationListener<ApplicationContextEvent> {
    private static volatile ApplicationContext context;
    /** 等待容器刷新的回调 */
    private static final List<Runnable> callbacks = new ArrayList<>();

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        ApplicationContext ctx = event.getApplicationContext();
        if (event instanceof ContextRefreshedEvent) {
            List<Runnable> ready;
            synchronized (callbacks) {
                context = ctx;
                ready = new ArrayList<>(callbacks);
                callbacks.clear();
            }
            ready.forEach(Runnable::run);
        } else if (event instanceof ContextClosedEvent && context == ctx) {
            context = null;
        }
    }

    /**
     * @return the bean of this type, null when there is none or no context is running
     */
    public static <T> T get(Class<T> cls) {
        ApplicationContext ctx = context;
        return ctx == null ? null : ctx.getBeanProvider(cls).getIfAvailable();
    }

    /**
     * Runs the callback once the context has refreshed, at once if it already has.
     */
    public static void set(Runnable callback) {
        synchronized (callbacks) {
            if (context == null) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }
}
