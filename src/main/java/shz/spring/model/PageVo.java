/*
 * Carries a paging request: page number and size, with pageNum and pageSize accepted as
 * alternates, a cursor made of the current position plus the first and last records and their ids,
 * and a validated request body of type I. The getters and setters only store values. All
 * defaulting and conversion happens in map(), which folds the fields into a core PageInfo.
 * map(Function) also converts the boundary records from O into the caller's type T.
 */
package shz.spring.model;

import java.util.function.Function;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import shz.core.model.PageInfo;

public final class PageVo<I,O> {
    private Integer                  page;                // 页码
    private Integer                  size;                // 每页记录数
    /**
     * Passed to PageInfo.setCurrent by map(), which turns null into 0.
     */
    private Integer                  current;
    private Object                   currentFirstId;      // 首记录ID
    private O                        currentFirst;        // 首记录
    private Object                   currentLastId;       // 尾记录ID
    private O                        currentLast;         // 尾记录
    @Valid
    @NotNull(message = "请求数据不能为空")
    private I data;

    // -----------------------------------提供兼容参数-------------------------------------------------

    private Integer                  pageNum;             // 页码
    /**
     * Read by map() only when size is null, just as pageNum stands in only when page is null.
     */
    private Integer                  pageSize;            // 每页显示记录数

    // -----------------------------------getter/setter-------------------------------------------------

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Object getCurrentFirstId() {
        return currentFirstId;
    }

    public void setCurrentFirstId(Object currentFirstId) {
        this.currentFirstId = currentFirstId;
    }

    public O getCurrentFirst() {
        return currentFirst;
    }

    public void setCurrentFirst(O currentFirst) {
        this.currentFirst = currentFirst;
    }

    public Object getCurrentLastId() {
        return currentLastId;
    }

    public void setCurrentLastId(Object currentLastId) {
        this.currentLastId = currentLastId;
    }

    public O getCurrentLast() {
        return currentLast;
    }

    public void setCurrentLast(O currentLast) {
        this.currentLast = currentLast;
    }

    public I getData() {
        return data;
    }

    public void setData(I data) {
        this.data = data;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        return "PageVo{" +
                "page=" + page +
                ", size=" + size +
                ", current=" + current +
                ", currentFirstId=" + currentFirstId +
                ", currentFirst=" + currentFirst +
                ", currentLastId=" + currentLastId +
                ", currentLast=" + currentLast +
                ", data=" + data +
                ", pageNum=" + pageNum +
                ", pageSize=" + pageSize +
                '}';
    }

    /**
     * The page number resolves to page, else pageNum, else 1, and the size to size, else pageSize,
     * else 10. Example: page=null, pageNum=3, size=null, pageSize=null gives PageInfo.of(3, 10)
     * with current 0 and both ids copied as given. The boundary records are not set here because
     * their type O need not match T.
     */
    public <T> PageInfo<T> map() {
        PageInfo<T> pageInfo = PageInfo.of(
                page != null ? page : (pageNum != null ? pageNum : 1),
                size != null ? size : (pageSize != null ? pageSize : 10));
        pageInfo.setCurrent(current == null ? 0 : current);
        pageInfo.setCurrentFirstId(currentFirstId);
        pageInfo.setCurrentLastId(currentLastId);
        return pageInfo;
    }

    /**
     * Builds on map() and applies the mapper only to non-null boundary records, so the mapper
     * never receives null and a null record leaves the PageInfo field unset.
     */
    public <T> PageInfo<T> map(Function<O, T> mapper) {
        PageInfo<T> pageInfo = map();
        if (currentFirst != null) {
            pageInfo.setCurrentFirst(mapper.apply(currentFirst));
        }
        if (currentLast != null) {
            pageInfo.setCurrentLast(mapper.apply(currentLast));
        }
        return pageInfo;
    }
}
