/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.model;

/**
 * Paging parameters: page number, page size, the current position and the records around it.
 */
public class PageInfo<T> {
    private int    page;
    private int    size;
    private int    current;
    private Object currentFirstId;
    private T      currentFirst;
    private Object currentLastId;
    private T      currentLast;

    public static <T> PageInfo<T> of(int page, int size) {
        PageInfo<T> pageInfo = new PageInfo<>();
        pageInfo.page = page;
        pageInfo.size = size;
        return pageInfo;
    }

    public int getPage() {
        return page;
    }

    public int getSize() {
        return size;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public Object getCurrentFirstId() {
        return currentFirstId;
    }

    public void setCurrentFirstId(Object currentFirstId) {
        this.currentFirstId = currentFirstId;
    }

    public T getCurrentFirst() {
        return currentFirst;
    }

    public void setCurrentFirst(T currentFirst) {
        this.currentFirst = currentFirst;
    }

    public Object getCurrentLastId() {
        return currentLastId;
    }

    public void setCurrentLastId(Object currentLastId) {
        this.currentLastId = currentLastId;
    }

    public T getCurrentLast() {
        return currentLast;
    }

    public void setCurrentLast(T currentLast) {
        this.currentLast = currentLast;
    }
}
