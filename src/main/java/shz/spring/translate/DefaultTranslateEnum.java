/*
 * Built-in tables: each constant supplies an IEnum class, whose codes are matched against field
 * values and whose values become the text.
 */
package shz.spring.translate;

import shz.core.enums.Cmp;
import shz.core.enums.IEnum;
import shz.core.enums.Sex;

/**
 * 默认结果转化默认实现
 */
public enum DefaultTranslateEnum implements TranslateMap {
	/** 同 shz.core.enums.Cmp */
	CMP {

		@Override
		public Class<? extends IEnum<?, String>> cls() {
			return Cmp.class;
		}

	},
	/** 同 shz.core.enums.Sex */
	SEX {

		@Override
		public Class<? extends IEnum<?, String>> cls() {
			return Sex.class;
		}

	},
	;

}
