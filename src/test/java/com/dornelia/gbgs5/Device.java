package com.dornelia.gbgs5;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The program started by run.sh, as a user starts it, with an A: drive and an input levels folder of
 * its own; tests type on its console and wait for what it prints.
 */
class Device implements AutoCloseable {

    final File drive;
    private final File home;
    private final File levels;
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<String>();
    private int mark;

    /** Starts the program with this first line in A:/sn.txt (none if null). */
    Device(String serialNumber, String... javaOptions) throws Exception {
        home = Files.createTempDirectory("gbgs5").toFile();
        drive = new File(home, ".microemulator/filesystem/A:");
        levels = new File(home, "levels");
        drive.mkdirs();
        levels.mkdirs();
        if (serialNumber != null) {
            Files.write(new File(drive, "sn.txt").toPath(), (serialNumber + "\n").getBytes());
        }
        ProcessBuilder builder = new ProcessBuilder("bash", "run.sh").redirectErrorStream(true);
        builder.environment().put("HOME", home.getPath());
        builder.environment().put("JAVA_OPTS", "-Dlevels=" + levels + " " + String.join(" ", javaOptions));
        process = builder.start();
        console = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = output.readLine()) != null;) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the program has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void type(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    void level(String input, String value) throws IOException {
        Files.write(new File(levels, input).toPath(), value.getBytes());
    }

    String expect(String text) throws InterruptedException {
        return expect(text, 10000);
    }

    /**
     * Waits for a line holding the text after the last line expected; returns the lines printed
     * since that one, the line found last.
     */
    String expect(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            synchronized (lines) {
                for (int i = mark; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        String span = String.join("\n", lines.subList(mark, i + 1));
                        mark = i + 1;
                        return span;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    fail("'" + text + "' not printed after line " + mark + ":\n" + String.join("\n", lines));
                }
            }
            Thread.sleep(50);
        }
    }

    /** All that has been printed after the last line expected. */
    String rest() {
        synchronized (lines) {
            return String.join("\n", lines.subList(mark, lines.size()));
        }
    }

    boolean ended(long millis) throws InterruptedException {
        return process.waitFor(millis, TimeUnit.MILLISECONDS) && process.exitValue() == 0;
    }

    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        try (Stream<Path> files = Files.walk(home.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

}
