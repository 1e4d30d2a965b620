package shz.spring.api.doc;

import shz.core.api.doc.ApiDocDtoHandler;

/**
 * 默认接口文档对象处理器
 */
public class DefaultApiDocDtoHandler implements ApiDocDtoHandler {
}
