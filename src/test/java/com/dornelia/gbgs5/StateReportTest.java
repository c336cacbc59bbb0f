package com.dornelia.gbgs5;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StateReportTest {

    @Test
    public void dReportsTheInputsAndTheOutputInTheDefaultFormat() throws Exception {
        try (Device device = new Device(null)) {
            device.type("console");
            device.type("d");
            device.expect("@Console: STATE - X1=0;Y2=0;");
            device.level("GPIO7", "1");
            // The pause lets the new level be seen before d reports.
            Thread.sleep(300);
            device.type("d");
            device.expect("@Console: STATE - X1=1;Y2=0;");
        }
    }

    @Test
    public void aGd3SerialAsksTheAdcAndReadsMinusOneWhenTheLevelIsNoNumber() throws Exception {
        // With a GD3 serial, A1 is the ADC read with AT^SRADC=1, so the input and output shift to
        // X2 and Y3; a level that is not a number reads -1.
        try (Device device = new Device("GD312345")) {
            device.level("ADC1", "548");
            device.type("console");
            device.type("d");
            device.expect("@atc: q=AT^SRADC=1");
            device.expect("@Console: STATE - A1=548 ADC;X2=0;Y3=0;");
            device.level("ADC1", "high");
            device.type("d");
            device.expect("@Console: STATE - A1=-1 ADC;X2=0;Y3=0;");
        }
    }

    @Test
    public void d1ReportsUntilDAgainAndReportsAnInputChange() throws Exception {
        try (Device device = new Device("GD312345")) {
            device.type("console");
            device.type("d1");
            device.expect("STATE - A1=0 ADC;X2=0;");
            device.expect("STATE - A1=0 ADC;X2=0;", 1500);
            device.level("GPIO8", "1");
            device.expect("STATE - A1=0 ADC;X2=1;", 1500);
            // After d stops the reports, the 1.5 s wait lets any pending one print. The text
            // printed up to then is the baseline, and nothing printed in the next 2.5 s may
            // contain STATE.
            device.type("d");
            Thread.sleep(1500);
            int reported = device.rest().length();
            Thread.sleep(2500);
            String later = device.rest().substring(reported);
            assertFalse(later, later.contains("STATE"));
        }
    }

}
