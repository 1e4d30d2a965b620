package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

/**
 * Handed in by the application as a bean: each bean method that carries one of the listed
 * annotations runs through the matching interceptors.
 */
public interface AspectAnnotationHandler {

    List<InterceptorInfo<?>> interceptorInfoList();

    /**
     * An annotation type and the interceptor of the methods that carry it.
     */
    abstract class InterceptorInfo<A extends Annotation> {
        public final Class<A> cls;

        protected InterceptorInfo(Class<A> cls) {
            this.cls = cls;
        }

        /**
         * Runs the interceptor around next, with the method's annotation of this type.
         */
        public final Object invoke(Method method, Object[] args, Supplier<Object> next) {
            return intercept(method.getAnnotation(cls), method, args, next);
        }

        /**
         * @param next the rest of the chain, ending in the method itself
         */
        protected abstract Object intercept(A annotation, Method method, Object[] args, Supplier<Object> next);
    }
}
