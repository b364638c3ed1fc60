/*
 * Measures server tick duration on the game event bus. The Pre handler stamps the wall-clock time
 * in a shared field, and the Post handler turns the gap into elapsed milliseconds, adding it to
 * total and count counters kept under the single key "server_tick". LoaderOptCommand reads and
 * clears those two maps. A tick longer than the configured threshold is logged as a warning when
 * slow-listener logging is on.
 */
package com.jalrolin.loaderoptimization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

// Subscribes to the game event bus to track per-tick server timing and
// warn about ticks slower than the configured threshold.
@EventBusSubscriber(modid = LoaderOptimization.MODID, bus = EventBusSubscriber.Bus.GAME)
public final class EventBusOptimizer {

    private EventBusOptimizer() {}

    // Slow-tick diagnostic counter
    static final Map<String, AtomicLong> TICK_TOTAL_MS  = new ConcurrentHashMap<>();
    static final Map<String, AtomicLong> TICK_CALL_COUNT = new ConcurrentHashMap<>();

    /**
     * Zero means no Pre event has been seen; it is never reset, so each Post measures from the
     * latest Pre.
     */
    private static long lastTickStart = 0L;

    public static void optimize() {
        if (Config.printStartupTimings) {
            StartupTimer.recordPhase("EventBusOptimizer.optimize");
        }
        LoaderOptimization.LOGGER.info(
            "[LoaderOptimization] Event-bus optimizer ready (slow-tick logging: {}, threshold: {}ms).",
            Config.logSlowListeners, Config.slowListenerThresholdMs);
    }

    // ── Tick timing diagnostics ────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTickStart(ServerTickEvent.Pre event) {
        lastTickStart = System.currentTimeMillis();
    }

    @SubscribeEvent
    public static void onServerTickEnd(ServerTickEvent.Post event) {
        if (lastTickStart == 0L) return;
        // For example, Pre at 1000 and Post at 1063 give 63 ms, which is added to the total and,
        // with the default 50 ms threshold, logged as slow.
        long elapsed = System.currentTimeMillis() - lastTickStart;

        var total = TICK_TOTAL_MS.computeIfAbsent("server_tick", k -> new AtomicLong());
        var count = TICK_CALL_COUNT.computeIfAbsent("server_tick", k -> new AtomicLong());
        total.addAndGet(elapsed);
        count.incrementAndGet();

        if (Config.logSlowListeners && elapsed > Config.slowListenerThresholdMs) {
            LoaderOptimization.LOGGER.warn(
                "[LoaderOptimization] Slow server tick detected: {}ms (threshold: {}ms)",
                elapsed, Config.slowListenerThresholdMs);
        }
    }

    // Logs aggregated tick data.
    public static void printTimingSummary() {
        if (TICK_TOTAL_MS.isEmpty()) return;
        LoaderOptimization.LOGGER.info("[LoaderOptimization] Tick timing summary:");
        TICK_TOTAL_MS.forEach((name, total) -> {
            // A missing count falls back to 1 and Math.max guards zero, so a total of 500 over 10
            // ticks prints avg 50.00.
            var count = TICK_CALL_COUNT.getOrDefault(name, new AtomicLong(1)).get();
            LoaderOptimization.LOGGER.info("  {} — {}ms total, {} ticks, avg {}ms/tick",
                name, total.get(), count,
                String.format("%.2f", (double) total.get() / Math.max(1, count)));
        });
    }
}
