/*
 * Runs a background thread that watches two GPIO input lines and writes one-line state reports to
 * the log. The port listener and requestDump only set fields and interrupt the thread. The run
 * loop wakes from its one-second sleep and, while dumpRequested is set, builds a report from the
 * latest port value, the output state held by SlaveThread and, for some models, an ADC reading
 * over the AT channel, so setAtChannel has to come before such a report.
 */
package com.dornelia.gbgs5;

import com.cinterion.io.InPort;
import com.cinterion.io.InPortListener;

import java.io.IOException;
import java.util.Vector;

import unnamed.ATResponseBuffer;
import unnamed.CommandException;
import unnamed.ExpiringValue;
import unnamed.SyncSession;

public final class ConsoleThread2 extends Thread implements InPortListener {

    private static ConsoleThread2 instance;
    
    private boolean running;
    private int portValue;
    
    private boolean dumpRequested = false;
    
    private SyncSession atChannel;
    
    private InPort inPort;

    public static ConsoleThread2 getInstance() {
        if (instance == null) {
            instance = new ConsoleThread2();
        }
        return instance;
    }

    public void startThread() {
        running = true;
        this.start();
    }
    
    public void stopThread() {
        running = false;
        this.interrupt(); // if on sleep/wait
    }
    
    private static void log(String text, int level) {
        if (4 >= level) {
            ATResponseBuffer.log("@Console", text);
        }
    }
    
    public void setAtChannel(SyncSession channel) {
        this.atChannel = channel;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    public void run() {
        Vector lines = new Vector();
        lines.addElement("GPIO8");
        lines.addElement("GPIO7");
        
        try {
            inPort = new InPort(lines);
            
            // The first value is read before the listener is added, so a report made before any
            // change still shows the current levels.
            portValue = inPort.getValue();
            
            inPort.addListener(this);
        } catch (IOException x) {
            x.printStackTrace();
        }
        
        while (running) {
            try {
                try {
                    // An interrupt from requestDump, portValueChanged or stopThread ends this
                    // sleep early and is swallowed, so the loop checks its flags at once.
                    Thread.currentThread().sleep(1000L);
                } catch (InterruptedException x2) {
                }
                
                if (dumpRequested) {
                    dumpState();
                }
            } catch (Exception x) {
                log("[ EXCEPTION ] - '" + x.toString() + "'", 2);
                x.printStackTrace();
            }
        }
        
        try {
            inPort.release();
        } catch (IOException x) {
        }
    }

    /**
     * Clears the pending request and builds the report on the caller's thread instead of waiting
     * for the loop.
     */
    final void forceDump() {
        dumpRequested = false;
        dumpState();
    }

    final void requestDump(int mode) {
        dumpRequested = true;
        // signal the dump to be done asap...
        this.interrupt();
    }

    
    public void portValueChanged(int value) {
        portValue = value;
        this.interrupt(); // wake the thread
    }
    
    /**
     * Returns -1 when the reply lacks a complete ^SRADC line or the value does not parse.
     * Otherwise the text between the colon and the next carriage return goes to
     * ExpiringValue.parseCsv, and element 1 of the result is parsed as an integer.
     */
    private int readAdc() {
        int adc = -1;
        
        try {
            String resp = atChannel.sendCommand("AT^SRADC=1\r");
            int index1 = resp.indexOf("^SRADC:");
            int index2 = resp.indexOf(":", index1);
            int index3 = resp.indexOf("\r", index2);

            // Parse..
            if (index1 >= 0 && index2 > index1 && index3 > index2) {
                resp = resp.substring(index2 + 1, index3);
                Vector t = ExpiringValue.parseCsv(resp);
                resp = (String) t.elementAt(1);
                
                adc = Integer.parseInt(resp);
            }
            
        } catch (CommandException x) {
            x.printStackTrace();
        } catch (NumberFormatException x) { // it's OK...
            ;
        }
        
        return adc;
    }

    /**
     * The serial prefix chooses the layout: GD5 shows bit 0 as X1, GD1 shows bit 1 as X1 and bit 0
     * as X2, GD2 and GD3 add an ADC reading, GD7 prints the whole port value, and any other serial
     * shows bit 1 as X1. For example, portValue 2 on a GD1 gives X1=1;X2=0.
     */
    private void dumpState() {
        String state = "";

        if (ControlThread.isModelGd5()) {
            state = "STATE - X1=" + (portValue & 0x0001) + ";Y2=" + SlaveThread.getInstance().getOutState() + ";";
            
        } else if (ControlThread.isModelGd1()) {
            state = "STATE - X1=" + ((portValue >> 1) & 0x0001) + ";X2=" + (portValue & 0x0001) + 
                    ";Y3=" + SlaveThread.getInstance().getOutState() + 
                    ";A4=" + "?" + " ADC" + ";";
            
        } else if (ControlThread.isModelGd3() || ControlThread.isModelGd2()) {
            state = "STATE - A1=" + readAdc() + " ADC" + 
                    ";X2=" + (portValue & 0x0001) + ";Y3=" + SlaveThread.getInstance().getOutState() + ";";
            
        } else if (ControlThread.isModelGd7()) {
            state = "STATE - A1=" + "?" + " Pa" + 
                    ";X2=" + portValue + ";Y3=" + SlaveThread.getInstance().getOutState() + ";" +
                    "A4=" + "?" + " ADC;";
        } else {
            state = "STATE - X1=" + ((portValue >> 1) & 0x0001) +
                    ";Y2=" + SlaveThread.getInstance().getOutState() + ";";
        }
        
        log(state, 4);
    }

}
