package com.dornelia.utils;

import com.cinterion.io.ATCommandFailedException;
import com.dornelia.log.Logger;
import com.dornelia.modem.SyncAtCommand;

/**
 * Class used to do AT reset
 */

public class WatchdogDeviceReset implements Runnable {
    
    private SyncAtCommand atc;
    /**
     * Static, so within the process only the first reset request that succeeds sends the command;
     * later ones do nothing. A failed command clears it, so the next request tries again.
     */
    private static boolean bWasReset = false;

    public WatchdogDeviceReset(SyncAtCommand atcc) {
        atc = atcc;
    }
    
//-----------------------------------------------------------------------------

    public void run() {
        if (!bWasReset) {
            Logger.log("@WatchdogDeviceReset", "Going to RESET!");
            bWasReset = true;
            try {
                // Sends the AT+CFUN=1,1 command, which requests a modem restart.
                atc.send("at+cfun=1,1\r");
            } catch (ATCommandFailedException ex) {
                ex.printStackTrace();
                bWasReset = false;
            }
        }
    }
    
}
