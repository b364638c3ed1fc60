package com.jalrolin.loaderoptimization;

import java.lang.management.ManagementFactory;

/**
 * LoaderTweaks — Early-boot JVM and classloader tweaks.
 *
 * Applied during mod construction: sets a few system properties if they
 * are not already set and pre-loads a class.
 */
public final class LoaderTweaks {

    private LoaderTweaks() {}

    /**
     * Set on the first call. Later calls return before doing any work.
     */
    private static boolean applied = false;

    /**
     * Call once from the mod constructor.  Safe to call multiple times.
     */
    public static void applyEarly() {
        if (applied) return;
        applied = true;

        // A phase is recorded only when the timing flag is already true at this point.
        if (Config.printStartupTimings) {
            StartupTimer.recordPhase("LoaderTweaks.applyEarly");
        }

        tweakClassLoaderCaches();
        tweakJitHints();

        LoaderOptimization.LOGGER.info("[LoaderOptimization] Early tweaks applied (classloader cache, JIT hints).");
    }

    // ──────────────────────────────────────────────────────────────────────────
    // ClassLoader / ZIP related system properties
    // ──────────────────────────────────────────────────────────────────────────

    private static void tweakClassLoaderCaches() {
        // Only set when the user hasn't already provided a value.
        setIfAbsent("java.lang.ClassLoader.defaultAssertionStatus", "false");

        // setIfAbsent keeps any value supplied on the command line. Only a missing property gets
        // this default.
        setIfAbsent("sun.zip.cache.value.limit", "2048");
    }

    // ──────────────────────────────────────────────────────────────────────────
    // JIT hints — pre-load commonly-used classes
    // ──────────────────────────────────────────────────────────────────────────

    private static void tweakJitHints() {
        // Loads the class early without initializing it.
        try {
            // initialize=false loads the class through this class's loader without running its
            // static initializers.
            Class.forName("net.neoforged.bus.api.IEventBus", false, LoaderTweaks.class.getClassLoader());
        } catch (ClassNotFoundException ignored) {
            // Safe to ignore — if the class isn't present we're not using this path.
        }
    }

    /** Returns approximate JVM up-time in milliseconds (for timing diagnostics). */
    public static long getJvmUptimeMs() {
        // Counts from JVM start, so it is normally larger than the sum of the recorded phase
        // deltas.
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    /**
     * Only null counts as absent. A property set to an empty string is left unchanged.
     */
    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
