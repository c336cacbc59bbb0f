/*
 * Pairs a text with an optional deadline and also carries static helpers. hexDump and hexBytes
 * render bytes as spaced uppercase hex, and parseCsv splits a comma-separated line into trimmed
 * fields while honouring double quotes.
 */
package unnamed;

import java.util.Vector;

public class ExpiringValue {
    private String text;
    private long expiryTime;



    public ExpiringValue( Watchdog watchdog, String text) {
        this.expiryTime = 0L;
        this.text = text;
    }

    /**
     * An expiryTime of 0 means no deadline, so the value never expires until setTimeoutSeconds is
     * called. now must be in the same milliseconds as System.currentTimeMillis.
     */
    public final boolean isExpired( long now ) {
        return now >= this.expiryTime && this.expiryTime != 0L;
    }

    /**
     * The deadline counts from the moment of the call, e.g. 30 seconds gives currentTimeMillis
     * plus 30000.
     */
    public final void setTimeoutSeconds( long seconds ) {
        this.expiryTime = System.currentTimeMillis() + seconds * 1000L;
    }

    public final String getText() {
        return this.text;
    }

    public ExpiringValue() {
    }


    public static String hexDump(byte[] textArray, int startOffset, int length) {
        StringBuffer sb = new StringBuffer();
        sb.append("l=").append(length).append("| ");
        // Lengths under 20 are dumped in full from startOffset. Longer data shows the first 13 and
        // the last 4 bytes, e.g. offset 0 and length 50 show bytes 0-12 and 46-49.
        if(length < 20) {
            sb.append(hexBytes(textArray, startOffset, length));
        } else {
            sb.append(hexBytes(textArray, startOffset, 13));
            sb.append(" ... ");
            sb.append(hexBytes(textArray, startOffset + length - 4, 4));
        }

        return sb.toString();
    }


    /**
     * Quotes toggle isInQuotes, so commas inside them stay in the field. A quoted field keeps only
     * the text between its quotes, and anything after the closing quote is dropped. Example:
     * a,"b,c" ,,d gives a, then b,c, then an empty field, then d. A trailing comma adds no empty
     * last field, and empty input gives an empty Vector.
     */
    public static Vector parseCsv(String text) {
        int currentIndex = 0;
        int inputLength = text.length();
        boolean isFieldStarted = false;
        boolean isInQuotes = false;
        int valueStart = 0;
        int valueEnd = -1;
        Vector fields = new Vector();

        while(currentIndex < inputLength) {
            char character = text.charAt(currentIndex);
            if(character == '\"') {
                if(!isInQuotes) {
                    isInQuotes = true;
                    isFieldStarted = true;
                    valueStart = currentIndex + 1;
                } else {
                    isInQuotes = false;
                    valueEnd = currentIndex;
                }
            } else if(!isInQuotes && character == ',') {
                if(!isFieldStarted) {
                    fields.addElement("");
                } else {
                    if(valueEnd == -1) {
                        fields.addElement(text.substring(valueStart, currentIndex).trim());
                    } else {
                        fields.addElement(text.substring(valueStart, valueEnd).trim());
                    }

                    valueEnd = -1;
                    isFieldStarted = false;
                }
            } else if(!isFieldStarted) {
                isFieldStarted = true;
                valueStart = currentIndex;
            }

            ++currentIndex;
        }

        if(isFieldStarted) {
            if(valueEnd == -1) {
                fields.addElement(text.substring(valueStart, currentIndex).trim());
            } else {
                fields.addElement(text.substring(valueStart, valueEnd).trim());
            }
        }

        return fields;
    }



    /**
     * Each byte becomes a space and two digits, so a capacity of length*3 fits exactly. offset
     * through offset+length-1 must lie inside the array.
     */
    public static StringBuffer hexBytes(byte[] bytes, int offset, int length) {
        StringBuffer result = new StringBuffer(length * 3);

        for(int i = offset; i < offset + length; ++i) {
            byte currentByte = bytes[i];
            result.append(" ");
            // Masking the sign-extended byte with 240 before shifting gives the high nibble even
            // for negative bytes, e.g. -1 gives F then F.
            result.append("0123456789ABCDEF".charAt((currentByte & 240) >> 4));
            result.append("0123456789ABCDEF".charAt(currentByte & 15));
        }

        return result;
    }
}
