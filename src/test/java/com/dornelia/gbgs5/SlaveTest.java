package com.dornelia.gbgs5;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SlaveTest {

    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device(null);
        device.type("console");
        device.expect("SLAVE: output 0");
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void oSwitchesTheOutputAndDReadsItBackOnlyForIndexZeroOrTwo() throws Exception {
        device.type("o2,1");
        device.expect("SLAVE: output 1");
        Thread.sleep(300);
        device.type("d");
        device.expect("STATE - X1=0;Y2=1;");
        device.type("o5,1");
        device.expect("ERROR - invalid index, available 0 and 2");
    }

    @Test
    public void lOverridesAnLedModeInTheNextIoFrameUntilReleased() throws Exception {
        device.type("l1,0");
        device.expect("SLAVE: LED OUT=0 GSM=2");
        device.type("l1");
        device.expect("SLAVE: LED OUT=2 GSM=2");
        device.type("l3,1");
        device.expect("ERROR - invalid index, available 1 (OUT) and 2 (GSM)");
    }

    @Test
    public void pPrintsTheSlavesValues() throws Exception {
        device.type("p");
        device.expect("@Slave: out=2 Vin=12000mV Vbatt=4100mV Vcharge=0mV btnCnt=0 uptime=");
        device.type("p1");
        // After p1 the values keep printing: two more lines must each arrive within 2 s.
        device.expect("@Slave: out=2 ", 2000);
        device.expect("@Slave: out=2 ", 2000);
    }

    @Test
    public void wAndXReachTheSlaveAsRestartAndSleep() throws Exception {
        device.type("w");
        device.expect("SLAVE: restarting the module");
        device.type("x");
        device.expect("SLAVE: module enters sleep");
    }

}
