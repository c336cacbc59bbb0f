/*
 * Stand-in for the GSM module's own Java API (com.cinterion.io), which no registry serves: what an
 * AT channel tells its listeners about the module's unsolicited result codes.
 */
package com.cinterion.io;

public interface ATCommandListener {

    void ATEvent(String event);

}
