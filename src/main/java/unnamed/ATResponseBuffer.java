/*
 * Holds an AT modem response as a char array and classifies it during parsing. A header check at
 * the start can copy an extended error text into extra or set flag 0x2, then a scan in three-char
 * steps sets flag 0x1 on a final-response marker.
 */
package unnamed;

/** Class to describe parsed AT command modem response. */
public class ATResponseBuffer {
    char[] data;
    char[] extra; // extended error text copied from the response
    // bit 0x1 = final response found
    // bit 0x2 = '^' extended error description
    int flags;
    int code;
    
    public static void log(String tag, String s) {
        if (s != null) {
            System.out.println(tag + ": " + s);
        }
    } 

    /**
     * Parsing sets code to -1 first; type then overwrites it.
     */
    public ATResponseBuffer(int type, char[] buffer) {
        this(buffer, buffer.length);
        code = type;
    }

    private ATResponseBuffer(char[] text, int length) {
        code = -1;
        parse(text, length);
    }

    private void parse(char[] text, int length) {
        data = text;
        flags = 0;
        extra = null;

        if (text == null || (length == 0)) {
            return;
        }

        // text[2], read as an index, must lie inside the text and point at 'E'.
        if (length >= 3 && text[0] == '|' && (short) (text[2]) >= 0 && (short) (text[2]) < length
                && text[(short) (text[2])] == 'E') {
            if (length >= 6) {
                char c = text[3];
                if (c == 'A') {
                    // copy the extended error text
                    c = text[4];
                    // Copies text[4] chars from index 6 only if they fit; length 10 allows at most
                    // 4.
                    if (c <= length - 6) {
                        extra = new char[c];
                        System.arraycopy(text, 6, extra, 0, c);
                    }
                }
                else if (c == '^') {
                    // '^' extended error description
                    flags |= 2;
                }
            }
        }

        // 'A' skips text[i+1] extra chars and '[' twice that; 'A' with text[1]=3 moves i from 0 to
        // 6.
        for (int i = 0; i < length; i += 3) {
            switch (text[i]) {
            case '#':
                flags |= 1;
                return; // final response!
            case 'A':
                if (i + 1 >= length) {
                    return;
                }
                // skip data
                i += text[i + 1];
                break;
            case '[':
                if (i + 1 >= length) {
                    return;
                }
                // skip data
                i += (text[i + 1] << 1);
                break;
            }
        }

    }

    /**
     * Leaves data null and code 0.
     */
    public ATResponseBuffer() {
        super();
    }

}
