/*
 * Drives the whole program's console through a Device started with no sn.txt, typing lines and
 * waiting for output. Each expect searches only after the last line it matched, so the expects
 * must follow the order in which the lines are printed. The tests cover entering and leaving
 * command mode, AT passthrough on channel atb, the configuration, info, LED, calibration and quit
 * commands, and unsolicited results.
 */
package com.dornelia.gbgs5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConsoleTest {

    private static final String CONFIGURATION = "@Cfg: Current configuration:";

    private Device device;

    @Before
    public void start() throws Exception {
        device = new Device(null);
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void linesBeforeConsoleOnlyRepeatThePromptAndConsolePrintsTheHelp() throws Exception {
        // A c typed before console must not run: the span up to the help must hold no
        // configuration header.
        device.type("c");
        device.type("console");
        String printed = device.expect("--- HELP");
        assertFalse(printed, printed.contains(CONFIGURATION));
        assertTrue(printed, printed.contains("Enter 'console'<cr> to enter command mode."));
        device.expect("# .. leave commmand mode");
    }

    @Test
    public void aSendsTheLineOnChannelBAndPrintsTheAnswerOnlyForAtCommands() throws Exception {
        device.type("console");
        device.type("at^scfg?");
        device.expect("@atb: q=at^scfg?");
        device.expect("^SCFG: \"Userware/Stdout\",\"USB\"");
        device.type("abc");
        device.expect("ERROR - AT command must begin with 'at'");
    }

    @Test
    public void cPrintsTheConfigurationHeader() throws Exception {
        device.type("console");
        device.expect("--- HELP");
        device.type("c");
        device.expect(CONFIGURATION);
    }

    @Test
    public void iPrintsTheDeviceInfo() throws Exception {
        device.type("console");
        device.expect("--- HELP");
        device.type("i");
        String printed = device.expect("Serial Number: GF516001");
        assertTrue(printed, printed.contains("\nProduct:       GBGS5TEST (C5-88-D9)"));
    }

    @Test
    public void hashLeavesCommandModeAndReleasesTheLedOverrides() throws Exception {
        device.type("console");
        device.type("l1,0");
        device.type("l2,1");
        device.expect("SLAVE: LED OUT=0 GSM=1");
        device.type("#");
        // Outside command mode this c only repeats the prompt, which is why the help below holds
        // no configuration header; by then the next IO frame has set both LEDs back to mode 2.
        device.type("c");
        device.expect("SLAVE: LED OUT=2 GSM=2");
        device.type("console");
        String printed = device.expect("--- HELP");
        assertFalse(printed, printed.contains(CONFIGURATION));
    }

    @Test
    public void anUnknownLetterPrintsTheHelp() throws Exception {
        device.type("console");
        device.expect("--- HELP");
        device.type("z");
        device.expect("--- HELP");
    }

    @Test
    public void unsolicitedResultsArePrintedByTheListenerOfEachChannel() throws Exception {
        device.type("console");
        device.type("at+cfun=1,1");
        device.expect("@atb: q=at+cfun=1,1");
        device.expect("OK");
        String printed = device.expect("ATEvent - ^SHUTDOWN") + "\n" + device.expect("ATEvent - ^SHUTDOWN")
                + "\n" + device.expect("ATEvent - ^SHUTDOWN");
        for (String channel : new String[] {"ata", "atb", "atc"}) {
            assertTrue(printed, printed.contains(channel + ".ATEvent - ^SHUTDOWN"));
        }
    }

    @Test
    public void fWritesReadsAndErasesCalibrationSlotOne() throws Exception {
        String calibration = "1,a,\"2015-12-14 15:13:00\",25.5,548";
        File slot = new File(device.drive, "factory_calibration/1.ini");
        device.type("console");
        device.type("f" + calibration);
        device.expect("OK - write calibration for A1");
        assertEquals(calibration, new String(Files.readAllBytes(slot.toPath())));
        device.type("f");
        device.expect(calibration);
        device.type("f1");
        device.expect("OK - erase calibration for A1");
        assertFalse(slot.exists());
        device.type("f");
        device.expect("<none>");
    }

    @Test
    public void qStopsInOrderAndEndsTheMidlet() throws Exception {
        device.type("console");
        device.type("q");
        // The span up to the channel release must contain a finished line from each of the three
        // threads, in any order.
        String stopping = device.expect("@Control: Releasing AT Channels", 5000);
        for (String thread : new String[] {"Console", "Slave", "Watchdog"}) {
            assertTrue(stopping, stopping.contains("@" + thread + ": Thread finished"));
        }
        device.expect("@Control: - ATC1");
        device.expect("@atc: q=at^scfg=\"Userware/Stdout\",\"USB1\"");
        device.expect("@Control: - ATC2");
        device.expect("@Control: Thread finished.");
        device.expect("@Main: APPLICATION HALTED!");
        // ended is true only if the process exits within 10 s with status 0.
        assertTrue(device.ended(10000));
    }

}
