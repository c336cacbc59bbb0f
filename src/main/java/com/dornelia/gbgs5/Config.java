/*
 * Makes sure the cfg directory on the A: drive exists, creating it when the connection does not
 * report a directory, and passes this class's log lines to the shared response-buffer log,
 * dropping any line whose level number is above LOG_LEVEL.
 */
package com.dornelia.gbgs5;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.ATResponseBuffer;

public final class Config {
    
    /**
     * Threshold for log: a message is written when its level is at most this value, so with 4 both
     * level 2 exceptions and level 4 information lines pass.
     */
    private static int LOG_LEVEL = 4;
    
    static void initConfigDir() {
        System.out.println("@Cfg.static init");
        FileConnection client = null;
        
        try {
            client = (FileConnection) Connector.open("file:///A:/cfg");
            // If no exception is thrown, then the URI is valid.
            if (!client.isDirectory()) {
                // Directory does not exist, so create it.
                client.mkdir();
            }
        } catch (IOException x) {
            log("[EXCEPTION] - " + x.getMessage(), 2);
        } finally {
            try {
                if (client != null) {
                    client.close();
                }
            } catch (IOException x) {
                System.out.println(x.getMessage());
            }
        }
    }
    
    private static void log(String text, int level) {
        if (LOG_LEVEL >= level) {
            ATResponseBuffer.log("@Cfg", text);
        }
    }
    
    public static void logCurrentConfig() {
        log("Current configuration:",  4);
    }

}
