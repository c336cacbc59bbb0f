/*
 * Stand-in for the GSM module's own Java API (com.cinterion.io), which no registry serves: an input
 * port over the named pins, the first pin being bit 0. The module's pins are small text files in
 * the folder named by the system property "levels" (default: levels/ in the working folder), one
 * file a pin (GPIO7, GPIO8, ...) holding 1 for high; a missing file reads 0. They are read live,
 * and listeners are told when the value changes, until the port is released.
 */
package com.cinterion.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

public class InPort {

    private final Vector pins;
    private final Vector listeners = new Vector();
    private int lastValue;
    private final Thread watcher;

    public InPort(Vector pins) throws IOException {
        this.pins = pins;
        lastValue = getValue();
        watcher = new Thread("InPort") {
            public void run() {
                watch();
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }

    public int getValue() throws IOException {
        int value = 0;
        for (int i = 0; i < pins.size(); i++) {
            if (level((String) pins.elementAt(i)).equals("1")) {
                value |= 1 << i;
            }
        }
        return value;
    }

    public void addListener(InPortListener listener) {
        listeners.addElement(listener);
    }

    public void removeListener(InPortListener listener) {
        listeners.removeElement(listener);
    }

    public void release() throws IOException {
        watcher.interrupt();
    }

    /** The text in the level file of the named input, "0" when there is none. */
    static String level(String name) {
        try {
            return new String(Files.readAllBytes(new File(System.getProperty("levels", "levels"), name).toPath())).trim();
        } catch (IOException e) {
            return "0";
        }
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(100);
                int value = getValue();
                if (value != lastValue) {
                    lastValue = value;
                    for (int i = 0; i < listeners.size(); i++) {
                        ((InPortListener) listeners.elementAt(i)).portValueChanged(value);
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

}
