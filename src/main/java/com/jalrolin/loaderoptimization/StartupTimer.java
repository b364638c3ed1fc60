package com.jalrolin.loaderoptimization;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * StartupTimer — Records and reports per-phase startup timing.
 *
 * Call {@link #recordPhase(String)} at the start of each major initialization
 * phase.  All phases are timed from the previous call (or from class load /
 * the last {@link #clear()} for the first call).  The collected data is dumped
 * to the log when a server stops and {@link Config#printStartupTimings} is {@code true}.
 */
public final class StartupTimer {

    private StartupTimer() {}

    /**
     * wallMs is the absolute clock time of the call. deltaMs is the time since the previous
     * recordPhase or clear.
     */
    private record PhaseEntry(String  name, long  wallMs, long deltaMs, String thread) {}

    private static final Deque<PhaseEntry> PHASES = new ConcurrentLinkedDeque<>();
    /**
     * Initialised at class load, so the first recorded phase measures from when this class loaded.
     */
    private static volatile long lastMs              = System.currentTimeMillis();

    // ──────────────────────────────────────────────────────────────────────────
    // Recording
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Mark the beginning of a named phase.
     * Automatically calculates the elapsed time since the last phase.
     * Thread-safe.
     *
     * @param name a short descriptive label, e.g. "RegistryOptimizer.optimize"
     */
    public static void recordPhase(final String name) {
        final long now = System.currentTimeMillis();
        final long delta;
        // The read and update of lastMs happen together, so two threads never both measure from
        // the same baseline. The add below is outside the lock, so list order can differ from
        // delta order.
        synchronized (StartupTimer.class) {
            delta = now - lastMs;
            lastMs = now;
        }
        PHASES.add(new PhaseEntry(name, now, delta, Thread.currentThread().getName()));
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Output
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Returns all recorded phase timings as a list of formatted strings,
     * followed by a total line when any phase was recorded.
     */
    public static List<String> getLines() {
        final List<String> lines = new ArrayList<>();
        long total = 0;
        for (final PhaseEntry p : PHASES) {
            total += p.deltaMs();
            // The name is left-aligned in 48 columns and the delta right-aligned in 5. Longer
            // values widen the column and are not cut. For example, a 12ms phase prints as "
            // 12ms".
            lines.add(String.format("  %-48s  %5dms  [%s]", p.name(), p.deltaMs(), p.thread()));
        }
        // Total is the sum of the deltas, so it also covers the gaps between phases, not only the
        // work inside them.
        if (!lines.isEmpty()) {
            lines.add(String.format("  Total tracked: %dms  |  JVM uptime: %dms", total, LoaderTweaks.getJvmUptimeMs()));
        }
        return lines;
    }

    /** Clears all recorded phases and resets the baseline timestamp. */
    public static void clear() {
        // A recordPhase running between this clear and the reset below is measured against the old
        // baseline.
        PHASES.clear();
        synchronized (StartupTimer.class) {
            lastMs = System.currentTimeMillis();
        }
    }

    /**
     * Logs the timing table to the server console / log.
     * Emits nothing if no phase has been recorded.
     */
    public static void printAll() {
        final List<String> lines = getLines();
        // With nothing recorded, not even the header is logged.
        if (lines.isEmpty()) return;
        LoaderOptimization.LOGGER.info("[LoaderOptimization] Startup phase timings:");
        for (final String line : lines) {
            LoaderOptimization.LOGGER.info(line);
        }
    }
}
