/*
 * Checks start-up. One test runs the whole program with a GF8 serial and follows its banner and
 * memory reports; the others call Cfg and LineReader directly in this JVM.
 */
package com.dornelia.gbgs5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import com.dornelia.utils.LineReader;

public class StartTest {

    @Test
    public void theSerialNumberFromSnTxtIsInTheBannerAndRs485IsPoweredForGf8() throws Exception {
        try (Device device = new Device("GF812345")) {
            String started = device.expect("@Control: Serial Number: GF812345");
            assertTrue(started, started.contains("@atc: q=at^scfg=\"Userware/Stdout\",\"USB\""));
            device.expect("@atc: q=at^scpin=1,22,1,1");
            device.expect("@Control:   GBGS5TEST 1.12 GF812345");
            device.expect("***: Free memory = ");
            // A second free-memory line within 12 s shows that the report repeats.
            device.expect("***: Free memory = ", 12000);
            assertTrue(new File(device.drive, "cfg").isDirectory());
        }
    }

    @Test
    public void theVariantAndProductNameFollowTheSerialPrefix() throws Exception {
        File root = Files.createTempDirectory("drive").toFile();
        File drive = new File(root, "A:");
        drive.mkdirs();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("fsRoot", root.getPath());
        // Registering the MicroEmulator file system with fsRoot maps the A: drive to the folder
        // created above, so Cfg reads sn.txt from there.
        new FileSystem().registerImplementation(parameters);
        // Each row holds the sn.txt content (null for no file), then the expected serial, variant
        // and product name. A bad first line falls back to GF516001 even when a later line is
        // valid, and a trailing space is dropped.
        String[][] cases = {
            {null, "GF516001", "1", "GSM-R5-ZAS"},
            {"X123\nGF812345\n", "GF516001", "1", "GSM-R5-ZAS"},
            {"GF812345 \n", "GF812345", "10", "GSM-MODBUS"},
            {"GD512345", "GD512345", "11", "GSM-BGS5"},
            {"GD312345\n", "GD312345", "6", "GSM-RING"},
            {"GF412345\n", "GF412345", "8", "GSM-R5-T"},
        };
        for (String[] c : cases) {
            File sn = new File(drive, "sn.txt");
            // Deleting first keeps the previous row's file from being read in a row that expects
            // no file.
            sn.delete();
            if (c[0] != null) {
                Files.write(sn.toPath(), c[0].getBytes());
            }
            Cfg.detectSerialNumber();
            assertEquals(c[1], Cfg.SERIAL_NUMBER);
            assertEquals(c[2], Integer.toString(Cfg.variant));
            assertEquals(c[3], Cfg.PRODUCT_NAME);
        }
    }

    @Test
    public void aLastLineWithoutLineFeedIsReadAlone() {
        LineReader reader = new LineReader("GF812345\nGD312345 ");
        assertEquals("GF812345", reader.getLine());
        assertEquals("GD312345", reader.getLine());
        assertNull(reader.getLine());
    }

}
