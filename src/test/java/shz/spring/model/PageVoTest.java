package shz.spring.model;

import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;

import org.junit.jupiter.api.Test;

import shz.core.model.PageInfo;

import static org.junit.jupiter.api.Assertions.*;

class PageVoTest {

    static PageVo<String, Integer> vo(Integer page, Integer size, Integer pageNum, Integer pageSize) {
        PageVo<String, Integer> vo = new PageVo<>();
        vo.setPage(page);
        vo.setSize(size);
        vo.setPageNum(pageNum);
        vo.setPageSize(pageSize);
        return vo;
    }

    static List<Object> paging(PageInfo<?> info) {
        return List.of(info.getPage(), info.getSize(), info.getCurrent());
    }

    @Test
    void mapFallsBackFromPageToPageNumToDefaults() {
        PageVo<String, Integer> vo = vo(2, 20, 3, 30);
        vo.setCurrent(5);
        vo.setCurrentFirstId("f");
        assertEquals(List.of(2, 20, 5), paging(vo.map()));
        assertEquals("f", vo.map().getCurrentFirstId());
        assertEquals(List.of(3, 30, 0), paging(vo(null, null, 3, 30).map()));
        assertEquals(List.of(1, 10, 0), paging(vo(null, null, null, null).map()));
    }

    @Test
    void mapWithMapperConvertsOnlyPresentRecords() {
        PageVo<String, Integer> vo = vo(null, null, null, null);
        vo.setCurrentFirst(1);
        vo.setCurrentLast(9);
        vo.setCurrentLastId(9L);
        PageInfo<String> info = vo.map(i -> "#" + i);
        assertEquals(List.of("#1", "#9", 9L), List.of(info.getCurrentFirst(), info.getCurrentLast(), info.getCurrentLastId()));
        PageInfo<String> empty = vo(null, null, null, null).map(i -> "#" + i);
        assertNull(empty.getCurrentFirst());
        assertNull(empty.getCurrentLast());
    }

    @Test
    void validationRejectsMissingData() {
        PageVo<String, Integer> vo = vo(1, 10, null, null);
        Set<ConstraintViolation<PageVo<String, Integer>>> violations =
                Validation.buildDefaultValidatorFactory().getValidator().validate(vo);
        assertEquals(List.of("请求数据不能为空"), violations.stream().map(ConstraintViolation::getMessage).toList());
        vo.setData("x");
        assertTrue(Validation.buildDefaultValidatorFactory().getValidator().validate(vo).isEmpty());
    }
}
