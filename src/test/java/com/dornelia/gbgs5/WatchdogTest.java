/*
 * Checks the watchdog's module reset twice: once through the whole program with the slave
 * unplugged, and once by running WatchdogDeviceReset directly on AT channels created in the test.
 */
package com.dornelia.gbgs5;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import com.dornelia.modem.SyncAtCommand;
import com.dornelia.utils.WatchdogDeviceReset;

public class WatchdogTest {

    @Test
    public void theModuleIsResetOnceOnChannelAWhenTheSlaveStopsAnswering() throws Exception {
        try (Device device = new Device(null, "-Dcom1.unplug=2")) {
            device.expect("@Slave: [ EXCEPTION ] - 'com.dornelia.utils.TimeoutException: Timeout'");
            device.expect("@Watchdog: [ERROR] - Client is not responding: com.dornelia.gbgs5.Slave", 15000);
            device.expect("@Watchdog: [ERROR] - Patience is over --> RESET", 20000);
            device.expect("@ata: q=at+cfun=1,1");
            Thread.sleep(3000);
            String later = device.rest();
            assertFalse(later, later.contains("at+cfun"));
        }
    }

    @Test
    public void aResetWhoseCommandFailsIsSentAgainOnTheNextRequest() throws Exception {
        SyncAtCommand released = new SyncAtCommand(false, "ata");
        released.release();
        // On a released channel this reset's command fails. A second run on an open channel must
        // still send at+cfun=1,1, whose ^SHUTDOWN reaches the listener within the 2 s polled
        // below.
        new WatchdogDeviceReset(released).run();
        SyncAtCommand channel = new SyncAtCommand(false, "ata");
        Vector<String> events = new Vector<String>();
        channel.addListener(events::add);
        new WatchdogDeviceReset(channel).run();
        for (int i = 0; i < 40 && events.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(events.contains("^SHUTDOWN"));
    }

}
