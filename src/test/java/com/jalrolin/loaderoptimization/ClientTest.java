/*
 * Starts the host in the client dist, checks that the client class logged its setup, and checks
 * that the config command renders the registered screen listing the common config's values.
 */
package com.jalrolin.loaderoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client dist: the config screen that the client class registers. */
class ClientTest extends HostTest {

    @BeforeAll
    static void startClient() throws Exception {
        start(true);
    }

    @Test
    void theModsScreenOpensTheRegisteredConfigScreen() {
        assertTrue(log().contains("[LoaderOptimization] Client setup complete. Config screen registered."));
        String screen = send("config loaderoptimization");
        assertTrue(screen.startsWith("Configuration: loaderoptimization-common.toml"));
        assertTrue(screen.contains("  slowListenerThresholdMs = 50\n  printStartupTimings = true"));
        // Counts the rendered 'key = value' lines, of which exactly ten are expected.
        assertEquals(10, screen.lines().filter(l -> l.contains(" = ")).count());
    }
}
