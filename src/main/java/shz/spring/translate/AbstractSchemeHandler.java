/*
 * Base for handlers that turn field annotation A into a translation table and a target field name.
 */
package shz.spring.translate;

import java.lang.annotation.Annotation;

import shz.core.TypeHelp;

public abstract class AbstractSchemeHandler<A extends Annotation> {

	protected final Class<A> cls;

	protected AbstractSchemeHandler() {
		cls = TypeHelp.getParameterizedType(getClass(), AbstractSchemeHandler.class, "A");
	}

	protected abstract TranslateMap map(A scheme);

	/**
	 * Null means the text goes to the annotated field's name plus Text.
	 */
	protected String refField(A scheme) {
		return null;
	}

}
