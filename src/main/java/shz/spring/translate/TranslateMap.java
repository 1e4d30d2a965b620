/*
 * Translation table: an IEnum class, or a key-to-text map used only when cls is null.
 */
package shz.spring.translate;

import java.util.Map;

import shz.core.enums.IEnum;

/**
 * 结果转化表
 */
public interface TranslateMap {

	default Class<? extends IEnum<?, String>> cls() {
		return null;
	}

	default Map<?, String> kvs() {
		return null;
	}

}
