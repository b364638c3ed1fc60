/*
 * Starts the server dist on a folder holding a ten-byte some.jar and a config with a threshold of
 * 0 and some flags off. It then checks that status shows those flags and a threshold of 50, that
 * the file is rewritten with 50, that no pack scan runs, and that an edit made while running
 * reaches status.
 */
package com.jalrolin.loaderoptimization;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A config file that the user wrote before the start, and edits while running. */
class ConfigTest extends HostTest {

    @BeforeAll
    static void startWithUserConfig() throws Exception {
        // These ten bytes are not a valid jar, so the host's jar check fails and no mod is loaded
        // from it; it is only a file that a scan could index.
        Files.write(Files.createDirectories(gameDir.resolve("mods")).resolve("some.jar"), new byte[10]);
        Files.writeString(Files.createDirectories(gameDir.resolve("config")).resolve("loaderoptimization-common.toml"), """
                slowListenerThresholdMs = 0
                printStartupTimings = false
                parallelResourceReload = false
                cachePackMetadata = false
                """);
        start(false);
    }

    @Test
    void badThresholdFallsBackAndFlagsReachStatus() throws Exception {
        String status = send("loaderopt status");
        assertTrue(status.contains("[OFF] Print startup timings"));
        assertTrue(status.contains("[OFF] Cache pack metadata"));
        assertTrue(status.contains("Slow tick threshold: 50ms"));
        assertTrue(Files.readString(gameDir.resolve("config/loaderoptimization-common.toml")).contains("slowListenerThresholdMs = 50"));
    }

    @Test
    void withBothResourceFlagsOffNoScanRuns() {
        assertFalse(scanThreadAlive());
        // The file was never indexed, because no scan ran.
        assertFalse(ResourceLoadOptimizer.isPackFresh(gameDir.resolve("mods/some.jar")));
    }

    @Test
    void anEditWhileRunningReachesStatus() throws Exception {
        Path file = gameDir.resolve("config/loaderoptimization-common.toml");
        Files.writeString(file, Files.readString(file).replace("printStartupTimings = false", "printStartupTimings = true"));
        // The file watcher reloads the config off this thread, so status is polled up to 100
        // times, 100 ms apart, for at most ten seconds.
        await(() -> send("loaderopt status").contains("[ON ] Print startup timings"));
    }
}
