package com.dornelia.utils;

import com.dornelia.log.Logger;

/**
 * McU time clock has a special issue - invalid longs after a system jump.
 * This is an overlay to correct this effect.
 *
 */
public class Timed {

    /**
     * Added to the system clock so the returned time keeps moving forward across clock jumps.
     */
    private static long offset = 0;

    // used to detect jumps
    private static long lastTimeMillis = 0;
    private static long lastResult = 0;

//-----------------------------------------------------------------------------

    public static long currentTimeMillis() {
        long now = System.currentTimeMillis();
        long delta = now - lastTimeMillis;
        
        // A negative clock, a step of 20 s or more since the last call, or a step back counts as a
        // jump. The first call also counts, because lastTimeMillis starts at 0.
        if ((now < 0) || (delta >= 20000) || (delta < 0)) {
            // time leap detected
            Logger.log("@Timed", "Time shift detected, last=" + lastTimeMillis + 
                " current=" + now);
            // After a jump the result continues 1 ms past the previous result, e.g. last result
            // 5000 and now 90000 gives an offset of -84999.
            long wantReturn = lastResult + 1;
            offset = wantReturn - now;
        }
        
        lastTimeMillis = now;
        lastResult = now + offset;
        return lastResult;
    }
    
//-----------------------------------------------------------------------------
    
    public static boolean ist(long startTime, long timeout) {
        // True when more than timeout ms have passed since startTime, both taken from this clock.
        return currentTimeMillis() - startTime > timeout;
    }

}
