/*
 * Static helpers for text and bytes: hex conversion and packet dumps for logs, phone number
 * checks, splitting and joining token lists, and small number and time formatting. They share only
 * the HEXES digit table and keep no state, so they can be called in any order.
 */
package com.dornelia.utils;

import java.util.Enumeration;
import java.util.Vector;

public class Utils {

    /**
     * Hexadecimal digits used for byte to hex conversions
     */
    static final String HEXES = "0123456789ABCDEF";
    
//-----------------------------------------------------------------------------
    
    public static String pckt2str(byte[] src, int offset, int len) {
        StringBuffer result = new StringBuffer();
        // The dump starts with the length, e.g. "l=3| 01 02 03".
        result.append("l=").append(len).append("| ");
        // Packets of 40 bytes or more show only the first 13 and last 4 bytes. For len 50 that is
        // offset..offset+12, then offset+46..offset+49.
        if (len < 40) {
            result.append(byteArrayToHexStringWithSpaces(src, offset, len));
        } else {
            result.append(byteArrayToHexStringWithSpaces(src, offset, 13));
            result.append(" ... ");
            result.append(byteArrayToHexStringWithSpaces(src, offset + len - 4, 4));
        }
        return result.toString();
    }

//-----------------------------------------------------------------------------

    public static class RecEvent {
        public int type;
        public int eid;
    }

//-----------------------------------------------------------------------------

    /**
     * Return true if the provided character is a-z or A-Z
     */
    public static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }
    
//-----------------------------------------------------------------------------

    /**
     * Checks strings, if it contains a valid phone number
     */
    public static boolean isValidPhoneNumber(String src) {
        try {
            if (src == null) {
                return false;
            }
            // Surrounding whitespace is ignored, but the trimmed value is only checked and never
            // returned.
            src = src.trim();
            if (src.length() == 0) {
                return false;
            }
            if (src.equals("+420123456789")) {
                return false; // nonsen
            }
            for (int i = 0; i < src.length(); i++) {
                // Allowed characters are digits, '#', '*', and '+' only as the first character or
                // right after a leading '*'. So "+420...", "*+1" and "*31#" pass, while "1+2"
                // fails.
                if ((src.charAt(i) < '0' || src.charAt(i) > '9')
                        && src.charAt(i) != '#' && src.charAt(i) != '*'
                        && !(src.charAt(i) == '+' && (i == 0 || (i == 1 && src.charAt(i - 1) == '*')))) {
                    return false;
                }
            }

        } catch (Exception ex) {
            return false;
        }

        return true;
    }
    
//-----------------------------------------------------------------------------

    public static Vector split(String src) {
        int i = 0;
        int len = src.length();

        boolean bInside = false;
        int iPosBegin = 0;

        Vector result = new Vector();
        for (; i < len; i++) {
            char c = src.charAt(i);

            // Runs of space, ';' or ',' separate tokens, and empty tokens are never produced, so "
            // a,,b; " gives ["a", "b"]. There is no trimming or quote handling.
            if (c == ' ' || c == ';' || c == ',') {
                // spare space
                if (bInside) {
                    // closing
                    result.addElement(src.substring(iPosBegin, i));
                    bInside = false;
                }
            } else {
                // its nonspace
                if (!bInside) {
                    bInside = true;
                    iPosBegin = i;
                }
            }
        }
        // Adds a token that runs to the end of the string with no separator after it.
        if (bInside) {
            // closing
            result.addElement(src.substring(iPosBegin, i));
        }
        return result;
    }
    
//-----------------------------------------------------------------------------

    public static Vector splitComma(String src) {
        // Comma split that honours double quotes, unlike split.
        return splitNeedle(src, ',');
    }
    
//-----------------------------------------------------------------------------

    public static Vector splitNeedle(String src, char needle) {
    	
        int i = 0;
        int len = src.length();

        boolean bInside = false;
        boolean bInsideString = false;
        int iPosBegin = 0;
        // iPosEnd holds the position of the closing quote of the current field, or -1 when no
        // quote has closed in it.
        int iPosEnd = -1;

        Vector result = new Vector();
        for (; i < len; i++) {

            char c = src.charAt(i);

            // A quote always starts the field at the next character, dropping any text read before
            // it in that field. The closing quote marks the field end, and text after it up to the
            // needle is dropped. Needles inside quotes are kept.
            if (c == '"') {
                if (!bInsideString) {
                    // opening
                    bInsideString = true;
                    bInside = true;
                    iPosBegin = i + 1;
                } else {
                    // closing
                    bInsideString = false;
                    iPosEnd = i;
                }
            } else if (!bInsideString && c == needle) {
                // colon
                if (!bInside) {
                    // Two needles in a row, or one at the start, give an empty string: "a,,b"
                    // gives ["a", "", "b"] and ",a" gives ["", "a"]. A needle at the very end adds
                    // nothing.
                    result.addElement("");
                } else {
                    if (iPosEnd == -1) {
                        result.addElement(src.substring(iPosBegin, i).trim());
                    } else {
                        result.addElement(src.substring(iPosBegin, iPosEnd).trim());
                    }
                    iPosEnd = -1;
                    bInside = false;
                }
            } else {
                if (!bInside) {
                    bInside = true;
                    iPosBegin = i;
                }
            }
        }

        if (bInside) {
            // closing
            if (iPosEnd == -1) {
                // An unclosed quote runs to the end, so "\"a,b" gives ["a,b"].
                result.addElement(src.substring(iPosBegin, i).trim());
            } else {
                result.addElement(src.substring(iPosBegin, iPosEnd).trim());
            }
        }

        return result;
    }
    
//-----------------------------------------------------------------------------

    public static String implode(String glue, Vector pieces) {
        // A null glue joins with nothing and null pieces give "". Every element must be a String
        // or the cast fails; implode("-", [a, b, c]) gives "a-b-c".
        if (glue == null) {
            glue = "";
        }
        if (pieces == null) {
            return "";
        }
        String result = "";
        boolean first = true;
        for (Enumeration e = pieces.elements(); e.hasMoreElements();) {
            String s = (String) e.nextElement();
            if (first) {
                result += s;
            } else {
                result += glue + s;
            }
            first = false;
        }
        return result;
    }
    
//-----------------------------------------------------------------------------

    public static byte[] hexStringToByteArray(String src) {
        return hexStringToByteArray(src, 0, src.length());
    }

//-----------------------------------------------------------------------------

    public static byte[] hexStringToByteArray(String src, int offset, int len) {
        // Two hex digits make one byte, high digit first, so len is expected to be even. "A4"
        // gives 10<<4 + 4 = 164, stored as (byte) -92.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(src.charAt(offset + i), 16) << 4)
                    + Character.digit(src.charAt(offset + i + 1), 16));
        }
        return data;
    }
    
//-----------------------------------------------------------------------------

    public static String byteArrayToHexString(byte[] src) {
        return byteArrayToHexString(src, 0, src.length);
    }

//-----------------------------------------------------------------------------

    public static String byteArrayToHexString(byte[] src, int offset, int len) {
        final StringBuffer result = new StringBuffer(2 * len);

        for (int i = offset; i < offset + len; i++) {
            byte b = src[i];
            // Masking with 0xF0 before the shift drops the sign extension, so byte -92 (0xA4)
            // yields "A4" instead of a negative index.
            result.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
        }

        return result.toString();
    }
    
//-----------------------------------------------------------------------------

    public static StringBuffer byteArrayToHexStringWithSpaces(byte[] src, int offset, int len) {
        // Same digits as byteArrayToHexString, with one space between bytes and none at the ends,
        // e.g. "01 A4 FF". Returns the buffer so callers can append it.
        final StringBuffer result = new StringBuffer(3 * len);

        boolean first = true;
        for (int i = offset; i < offset + len; i++) {
            if (first) {
                first = false;
            } else {
                result.append(" ");
            }

            byte b = src[i];
            result.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt(b & 0x0F));
        }

        return result;
    }

//-----------------------------------------------------------------------------

    /**
     * Converts single byte (provided as special integer) to hexadecimal string
     * (2 symbols, zero inserted if necessary)
     *
     * @param value integer containing one byte.
     * @return string, 2 characters
     */
    public static String byteToHexString(int value) {
        final StringBuffer result = new StringBuffer(2);
        // Only the low 8 bits of value are used: 0x1A5 gives "A5" and 7 gives "07".
        result.append(HEXES.charAt((value >> 4) & 0x0F)).append(HEXES.charAt(value & 0x0F));
        return result.toString();
    }

//-----------------------------------------------------------------------------    

    /**
     * Clears non-printable characters at the begging of the string
     */
    public static String clearBegginingOfString(String src) {
        int i = 0;
        boolean bAsciiFound = false;
        for (; i < src.length(); i++) {
            // Printable means '!' through '~', so spaces, control characters and anything above
            // ASCII are skipped.
            if (src.charAt(i) >= '!' && src.charAt(i) <= '~') {
                bAsciiFound = true;
                break;
            }
        }
        // A string with no printable character at all comes back unchanged, not empty.
        if (i > 0 && bAsciiFound) {
            return src.substring(i);
        } else {
            // no ascii found
            return src;
        }
    }

//-----------------------------------------------------------------------------

    /**
     * Converts integer to 2 characters string, 0 inserted at the begging if
     * necessary
     */
    public static String to2charStr(int value) {
        String result = Integer.toString(value);
        // Pads only single-character results: 7 gives "07", 123 stays "123" and -5 stays "-5".
        if (result.length() < 2) {
            result = '0' + result;
        }
        return result;
    }
    
//-----------------------------------------------------------------------------
    
    /**
     * Formats double, truncated to the given number of decimal places
     */
    public static String formatDouble(double value, int fixed) {
        double pow = 1.0;
        for (int i = 1; i <= fixed; i++) {
            pow *= 10.0;
        }

        // Multiplies by 10^fixed, floors, and divides back: (3.14159, 2) gives 314.159, then 314,
        // then "3.14". Floor moves negatives down, so (-1.231, 2) gives "-1.24". Double.toString
        // may print a different digit count, e.g. "2.0".
        value *= pow;
        value = Math.floor(value);
        value /= pow;
        return Double.toString(value);
    }
    
//-----------------------------------------------------------------------------

    /**
     * Returns string full of one character, it width is provided as parameter
     */
    public static String fillChar(char c, int count) {
        char[] result = new char[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = c;
        }
        return new String(result);
    }
    
//-----------------------------------------------------------------------------

    /**
     * Takes miliseconds, returns string with formatted time
     */
    public static String formatHHMM(long src) {
        // Converts to fractional hours, then takes minutes from the fraction: 5400000 ms is 1.5 h,
        // giving "1:30". Hours do not wrap at 24, so 90000000 ms gives "25:00".
        double f = src;
        f /= 3600000;
        double fh = Math.floor(f);
        double fm = (f - fh);
        
        int hrs = (int) fh;
        int min = (int) (fm * 60.0);
        
        String sHrs = Integer.toString(hrs);
        String sMin = Integer.toString(min);
        if (sMin.length() == 1) {
            sMin = '0' + sMin;
        }
        
        return sHrs + ":" + sMin;
    }
    
//-----------------------------------------------------------------------------

    public static int swap(int value) {
        // Reverses byte order: 0x11223344 becomes 0x44332211.
        int b1 = (value >> 0) & 0xff;
        int b2 = (value >> 8) & 0xff;
        int b3 = (value >> 16) & 0xff;
        int b4 = (value >> 24) & 0xff;

        return b1 << 24 | b2 << 16 | b3 << 8 | b4 << 0;
    }
    
}
