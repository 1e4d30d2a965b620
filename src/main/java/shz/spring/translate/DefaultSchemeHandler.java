/*
 * The chosen enum constant is the table itself, and refField passes through unchanged.
 */
package shz.spring.translate;

public final class DefaultSchemeHandler extends AbstractSchemeHandler<DefaultScheme> {

	@Override
	protected TranslateMap map(DefaultScheme scheme) {
		return scheme.value();
	}

	@Override
	protected String refField(DefaultScheme scheme) {
		return scheme.refField();
	}

}
