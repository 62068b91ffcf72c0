package com.raltalio.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs the tracker stand-in (stubs/example/tracker) in its own JVM, as the build set it up. */
final class TrackerProcess implements AutoCloseable {
    private final Process process;
    /**
     * Filled only by the reader thread; because stderr is merged in, a startup failure appears as
     * the first line.
     */
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    TrackerProcess() throws Exception {
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
            + File.separator + "java", "-cp", System.getProperty("tracker.classpath"),
            "example.tracker.Tracker", System.getProperty("tracker.keystore"),
            System.getProperty("tracker.password")).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = input.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {}
        });
        // Daemon, so a readLine blocked on a live child does not keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s; a null here means the tracker printed nothing in time.
        String first = next(30);
        if (first == null || !first.startsWith("tracker listening")) {
            // The process is destroyed before throwing, because a constructor that fails never
            // reaches try-with-resources, so close would not run otherwise.
            close();
            throw new IllegalStateException("tracker did not start: " + first);
        }
    }

    /** The next line that the tracker printed, or null after the given seconds. */
    String next(int seconds) throws InterruptedException {
        return lines.poll(seconds, TimeUnit.SECONDS);
    }

    @Override public void close() {
        process.destroy();
    }
}
