/*
 * Pairs a display text with a value object of any type; both fields can be changed after
 * construction, and only the text is used when the pair becomes a string.
 */
package yesss.affair.Common.Entity.Common;

/**
 * 文本/值对。toString() 返回文本，下拉框(ArrayAdapter)显示的就是它。
 */
public class keyValue {
    private String text;
    private Object value;

    public keyValue(String text, Object value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The value is an untyped Object, so callers cast it back to whatever type they stored.
     */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return text;
    }
}
