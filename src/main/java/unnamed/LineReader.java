package unnamed;

/**
 * Simple line reader.
 *
 * Reads a line of text from the specified text.
 *
 */
public final class LineReader {

    private String text;
    private int index;

    public LineReader(String text) {
        this.text = text;
        // A null text behaves like empty text, so the first nextLine() returns null.
        if (null == this.text) {
            this.text = "";
        }
        index = 0;
    }

    /**
     * Get the next line in the lines.
     *
     * @return The next line.<br>
     * If there is not next line, return null.<br>
     */
    public final String nextLine() {
        // Text ending in '\n' yields no empty last line: "a\n" gives "a", then null.
        if (index >= text.length()) {
            return null;
        }

        String str;
        int lineEnd;

        lineEnd = text.indexOf('\n', index);
        if (lineEnd == -1) {
            // Only the final unterminated line is trimmed; earlier lines keep a trailing '\r' or
            // spaces.
            str = text.substring(index).trim();
            index = text.length();
        } else {
            str = text.substring(index, lineEnd);
            index = lineEnd + 1;
        }

        return str;
    }
}
