/*
 * Declares the mod's NeoForge config spec: nine on/off switches and one bounded millisecond
 * threshold, each defined on one shared builder that is then built into SPEC. Whenever a
 * ModConfigEvent reaches the mod event bus, onLoad copies every spec value into a matching plain
 * static field. The rest of the mod, such as the /loaderopt status and analyze output, reads those
 * fields. Before the first such event the fields still hold Java defaults (false and 0), not the
 * spec defaults.
 */
package com.jalrolin.loaderoptimization;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

// NeoForge ModConfigSpec
@EventBusSubscriber(modid = LoaderOptimization.MODID, bus = EventBusSubscriber.Bus.MOD)
public class Config {

    /**
     * Static initialisers run in textual order, so this builder exists before the define calls
     * below, and each entry joins the spec in the order it is declared.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // ── Registry ──────────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue OPTIMIZE_REGISTRY_FREEZE = BUILDER
            .comment("Skips redundant duplicate-entry scans during registry freeze.",
                     "Safe with all mods. Reduces freeze time for large modpacks.")
            .define("optimizeRegistryFreeze", true);

    public static final ModConfigSpec.BooleanValue CACHE_REGISTRY_LOOKUPS = BUILDER
            .comment("Caches frequently repeated ResourceLocation → entry lookups.",
                     "Improves startup and reload speed. Safe with all mods.")
            .define("cacheRegistryLookups", true);

    // ── Event Bus ─────────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue DEDUPLICATE_LISTENERS = BUILDER
            .comment("Removes accidental duplicate event listener registrations.",
                     "Harmless for mods that register correctly. Fixes buggy mods.")
            .define("deduplicateListeners", true);

    public static final ModConfigSpec.BooleanValue SORT_LISTENER_PRIORITIES = BUILDER
            .comment("Pre-sorts event listeners by priority at load time instead of",
                     "at first dispatch. Reduces first-event latency.")
            .define("sortListenerPriorities", true);

    // ── Resources ─────────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue PARALLEL_RESOURCE_RELOAD = BUILDER
            .comment("Fires resource-pack reloads on a background thread pool.",
                     "Cuts /reload and world-load stutter. Safe with all mods.")
            .define("parallelResourceReload", true);

    public static final ModConfigSpec.BooleanValue CACHE_PACK_METADATA = BUILDER
            .comment("Caches parsed pack.mcmeta files between reloads.",
                     "Speeds up repeated /reload and world-switching.")
            .define("cachePackMetadata", true);

    // ── FML Mod Discovery ─────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue SKIP_REDUNDANT_CLASSLOADING = BUILDER
            .comment("Skips re-scanning already-loaded classes during FML discovery.",
                     "Most beneficial for large modpacks (100+ mods).")
            .define("skipRedundantClassloading", true);

    // ── Diagnostics ───────────────────────────────────────────────────────
    public static final ModConfigSpec.BooleanValue LOG_SLOW_LISTENERS = BUILDER
            .comment("Logs any event listener that takes longer than the threshold.",
                     "Purely diagnostic; never blocks or changes game behaviour.")
            .define("logSlowListeners", true);

    /**
     * Bounded to 1–5000 with a default of 50. EventBusOptimizer warns only when a tick's elapsed
     * time is strictly greater, so at the default a 50 ms tick stays quiet and a 51 ms tick is
     * logged.
     */
    public static final ModConfigSpec.IntValue SLOW_LISTENER_THRESHOLD_MS = BUILDER
            .comment("Millisecond threshold for 'logSlowListeners'.",
                     "Listeners slower than this will be reported in the log.")
            .defineInRange("slowListenerThresholdMs", 50, 1, 5000);

    public static final ModConfigSpec.BooleanValue PRINT_STARTUP_TIMINGS = BUILDER
            .comment("Prints a phase-by-phase startup timing breakdown to the log.",
                     "Useful for diagnosing slow modpack startup.")
            .define("printStartupTimings", true);

    /**
     * build() takes the entries defined so far, so this line has to stay after the last define; a
     * value declared below it would not belong to SPEC.
     */
    static final ModConfigSpec SPEC = BUILDER.build();

    // ── Cached values (updated on config load/reload) ─────────────────────
    public static boolean optimizeRegistryFreeze;
    public static boolean cacheRegistryLookups;
    public static boolean deduplicateListeners;
    public static boolean sortListenerPriorities;
    public static boolean parallelResourceReload;
    public static boolean cachePackMetadata;
    public static boolean skipRedundantClassloading;
    public static boolean logSlowListeners;
    /**
     * The only int among the cached fields; it stays 0 until onLoad runs, after which it holds the
     * value read from SLOW_LISTENER_THRESHOLD_MS.
     */
    public static int     slowListenerThresholdMs;
    public static boolean printStartupTimings;

    /**
     * Takes the base ModConfigEvent type, so loading and reloading both refresh the fields, and it
     * does not check which config fired the event.
     */
    @SubscribeEvent
    static void onLoad(final ModConfigEvent event) {
        // Each field is assigned in its own statement without a lock, so a reader on another
        // thread during a reload can briefly see some new values alongside old ones.
        optimizeRegistryFreeze  = OPTIMIZE_REGISTRY_FREEZE.getAsBoolean();
        cacheRegistryLookups    = CACHE_REGISTRY_LOOKUPS.getAsBoolean();
        deduplicateListeners    = DEDUPLICATE_LISTENERS.getAsBoolean();
        sortListenerPriorities  = SORT_LISTENER_PRIORITIES.getAsBoolean();
        parallelResourceReload  = PARALLEL_RESOURCE_RELOAD.getAsBoolean();
        cachePackMetadata       = CACHE_PACK_METADATA.getAsBoolean();
        skipRedundantClassloading = SKIP_REDUNDANT_CLASSLOADING.getAsBoolean();
        logSlowListeners        = LOG_SLOW_LISTENERS.getAsBoolean();
        slowListenerThresholdMs = SLOW_LISTENER_THRESHOLD_MS.getAsInt();
        printStartupTimings     = PRINT_STARTUP_TIMINGS.getAsBoolean();
    }
}
