package shz.spring.translate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Writes is() for a true-like value and not() for any other into the text field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsOrNot {

	/**
	 * When empty, the text goes to the annotated field's name plus "Text".
	 */
	String refField() default "";

	String is() default "是";

	String not() default "否";

}
