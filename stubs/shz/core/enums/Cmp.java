/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.enums;

public enum Cmp implements IEnum<Integer, String> {
    LT(-1, "小于"),
    EQ(0, "等于"),
    GT(1, "大于"),
    ;

    private final Integer code;
    private final String  value;

    Cmp(Integer code, String value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String getValue() {
        return value;
    }
}
