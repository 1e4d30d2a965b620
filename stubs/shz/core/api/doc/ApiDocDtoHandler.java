/* Stand-in for the maker's shz.core library: only the members this project calls (none). */
package shz.core.api.doc;

public interface ApiDocDtoHandler {
}
