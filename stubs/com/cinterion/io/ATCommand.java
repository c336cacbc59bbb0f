/*
 * Stand-in for the GSM module's own Java API (com.cinterion.io), which no registry serves: an AT
 * channel to the module's AT interpreter. All channels share one plain interpreter: AT^SCFG= keeps
 * a setting and AT^SCFG? reports them, AT^SRADC=1 answers the ADC1 level (a file beside the pin
 * levels, see InPort), at+cfun=1,1 answers OK and then sends the URC ^SHUTDOWN to every registered
 * listener, and any other command answers OK. A released channel refuses commands.
 */
package com.cinterion.io;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ATCommand {

    private static final String OK = "\r\nOK\r\n";
    private static final Hashtable settings = new Hashtable();
    private static final Vector listeners = new Vector();

    private boolean released;

    public ATCommand(boolean csdSupport) throws ATCommandFailedException {
    }

    public synchronized String send(String command) throws ATCommandFailedException {
        if (released) {
            throw new ATCommandFailedException("AT channel released");
        }
        String cmd = command.trim();
        String upper = cmd.toUpperCase();
        if (upper.startsWith("AT^SCFG=")) {
            int comma = cmd.indexOf(',');
            if (comma < 0) {
                return "\r\nERROR\r\n";
            }
            settings.put(cmd.substring(8, comma), cmd.substring(comma + 1));
            return OK;
        }
        if (upper.equals("AT^SCFG?")) {
            StringBuffer result = new StringBuffer();
            for (Enumeration e = settings.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                result.append("\r\n^SCFG: ").append(key).append(',').append(settings.get(key));
            }
            return result.append("\r\n").append(OK).toString();
        }
        if (upper.equals("AT^SRADC=1")) {
            return "\r\n^SRADC: 1," + InPort.level("ADC1") + "\r\n" + OK;
        }
        if (upper.equals("AT+CFUN=1,1")) {
            new Thread("URC") {
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    for (int i = 0; i < listeners.size(); i++) {
                        ((ATCommandListener) listeners.elementAt(i)).ATEvent("^SHUTDOWN");
                    }
                }
            }.start();
        }
        return OK;
    }

    public void addListener(ATCommandListener listener) {
        listeners.addElement(listener);
    }

    public void release() throws ATCommandFailedException {
        released = true;
    }

}
