/*
 * Runtime field annotation picking a built-in table; an empty refField means the default target
 * field.
 */
package shz.spring.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DefaultScheme {

	DefaultTranslateEnum value();

	String refField() default "";

}
