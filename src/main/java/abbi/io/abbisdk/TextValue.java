/*
 * Wraps a single string, set at construction, in a DirectionHolder subclass.
 */
package abbi.io.abbisdk;

public class TextValue extends DirectionHolder {
    public String text;

    public TextValue(String t) {
        this.text = t;
    }
}
