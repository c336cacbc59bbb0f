/*
 * Returns the lines of a string one by one, keeping the read position in iPos between calls; a
 * null source reads as empty.
 */
package com.dornelia.utils;

/**
 * Reads lines from string
 * Points to the current position
 */
public class LineReader {
    
    protected String sSource;
    protected int iPos;
    
    public LineReader(String s) {
        sSource = s;
        if (sSource == null) {
            sSource = "";
        }
        iPos = 0;
    }
    
//-----------------------------------------------------------------------------
    
    public String getLine() {
        if (iPos >= sSource.length()) {
            return null;
        }
        // Splits on '\n' (10). Lines ending in a newline come back untrimmed, while an
        // unterminated last line is trimmed, so "a\nb\n" yields "a", "b", then null.
        int i = sSource.indexOf(10, iPos);
        String sResult;
        if (i == -1) {
            sResult = sSource.substring(iPos).trim();
            iPos = sSource.length();
        } else {
            sResult = sSource.substring(iPos, i);
            iPos = i + 1;
        }
        return sResult;
    }
    
}
