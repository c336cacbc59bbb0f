/*
 * Wraps a string so callers can read characters by index and test for the end. Any index at or
 * beyond the length counts as the end.
 */
package unnamed;

public class StringCursor {

    private final String text;



    public char charAtIndex(int index) {
        return this.text.charAt(index);
    }

    public boolean isAtEnd(int index) {
        return index >= this.text.length();
    }

    public StringCursor(String text) {
        this.text = text;
    }
}
