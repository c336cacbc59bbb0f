package com.dornelia.gbgs5;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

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

}
