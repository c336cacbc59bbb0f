package com.dornelia.log;

/**
 * Writes tagged lines to stdout, which is the device's log (routed to USB).
 */
public class Logger {

    public static void log(String tag, String text) {
        System.out.println(tag + ": " + text);
    }

}
