package com.jalrolin.loaderoptimization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * RegistryOptimizer — Walks Minecraft's built-in registries during common setup.
 *
 * It:
 *   1. Pre-populates the intern cache with every registry entry identifier.
 *   2. Logs registry sizes per namespace so admins can spot bloated registries.
 */
public final class RegistryOptimizer {

    private RegistryOptimizer() {}

    /** Per-namespace entry counts, populated during optimize(). */
    private static final Map<String, Integer> NS_ENTRY_COUNT = new ConcurrentHashMap<>();

    // ──────────────────────────────────────────────────────────────────────────
    // Core entry point
    // ──────────────────────────────────────────────────────────────────────────

    public static void optimize() {
        // The phase is recorded whether or not the warm-up runs.
        if (Config.printStartupTimings) StartupTimer.recordPhase("RegistryOptimizer.optimize");
        if (Config.optimizeRegistryFreeze) {
            warmRegistries();
        }
        // If the warm-up was skipped the map is empty and only the header line is logged.
        if (Config.printStartupTimings) logRegistrySummary();
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Registry warm-up — pre-touches all registry entries into the intern cache.
    // ──────────────────────────────────────────────────────────────────────────

    private static void warmRegistries() {
        final long start = System.currentTimeMillis();
        int total = 0;

        for (final Registry<?> registry : BuiltInRegistries.REGISTRY) {
            total += warmSingleRegistry(registry);
        }

        final long elapsed = System.currentTimeMillis() - start;
        LoaderOptimization.LOGGER.info("[LoaderOptimization] Registry warm-up: {} entries across {} registries in {}ms.",
                total, BuiltInRegistries.REGISTRY.size(), elapsed);
    }

    /**
     * The type parameter ties each key to its registry's entry type so entrySet() is typed.
     */
    private static <T> int warmSingleRegistry(final Registry<T> registry) {
        int count = 0;
        for (final Map.Entry<ResourceKey<T>, T> entry : registry.entrySet()) {
            // Intern the registry key identifier
            final ResourceLocation loc = entry.getKey().location();
            InterningCache.intern(loc);
            // Counts are never reset, so a second optimize() call adds every entry again.
            NS_ENTRY_COUNT.merge(loc.getNamespace(), 1, Integer::sum);
            count++;
        }
        return count;
    }

    private static void logRegistrySummary() {
        LoaderOptimization.LOGGER.info("[LoaderOptimization] Registry entries by namespace:");
        // Logs at most 20 namespaces, highest count first. The order among equal counts is
        // unspecified.
        NS_ENTRY_COUNT.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(20) // top-20 namespaces
                .forEach(e -> LoaderOptimization.LOGGER.info("  {} → {} entries", e.getKey(), e.getValue()));
    }

    /** Returns namespace entry counts (for debug commands). */
    public static Map<String, Integer> getNamespaceCounts() {
        // Returns a new sorted copy. Callers changing it do not affect NS_ENTRY_COUNT.
        final Map<String, Integer> sorted = new LinkedHashMap<>();
        NS_ENTRY_COUNT.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEachOrdered(e -> sorted.put(e.getKey(), e.getValue()));
        return sorted;
    }
}
