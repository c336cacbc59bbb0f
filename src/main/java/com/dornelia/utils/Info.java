package com.dornelia.utils;

import com.dornelia.log.Logger;

import java.util.TimerTask;

/**
 * Class used for writing debug info to log
 */
public class Info extends TimerTask {

    /**
     * Runs as a timer task so free memory can be logged periodically.
     */
    public void run() {
        writeInfo();
    }
    
//-----------------------------------------------------------------------------

    public static void writeInfo() {
        //-- Free memory --
        System.gc();
        Logger.log("***","Free memory = " + Runtime.getRuntime().freeMemory());
    }
}
