/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.id;

public interface IdProducer<ID, R> {
    ID next();

    /**
     * What the id tells of itself
     */
    R analyze(ID id);
}
