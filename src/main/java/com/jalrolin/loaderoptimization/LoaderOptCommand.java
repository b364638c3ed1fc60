/*
 * Registers the /loaderopt Brigadier command tree, whose subcommands format snapshots of the mod's
 * shared static state into chat lines. Flags come from Config's cached fields, tick totals from
 * EventBusOptimizer's maps, and cache counters from InterningCache. Jar, config and GC figures
 * come from ModLoadingProfiler, which the mods and analyze handlers call before reading. The root
 * and the plain views need only permission level 0, while analyze and reset also need level 2;
 * reset empties the tick maps, the intern cache and StartupTimer. Each handler returns 1 as its
 * success count.
 */
package com.jalrolin.loaderoptimization;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

// Diagnostic commands — /loaderopt
//
//   status   — show which optimizations are active
//   timings  — dump per-phase startup timings
//   ticks    — dump server tick statistics
//   registry — dump registry namespace sizes
//   mods     — dump loaded mod jar sizes
//   memory   — show JVM heap / GC stats
//   intern   — show ResourceLocation cache stats
//   analyze  — run ModLoadingProfiler and print full analysis
//   reset    — clear accumulated stats
public final class LoaderOptCommand {

    private LoaderOptCommand() {}

    /**
     * The level-0 requirement on the root node covers the whole tree, and the extra level-2 checks
     * sit on analyze and reset alone. The trailing executes belongs to the root, so a bare
     * /loaderopt with no subcommand prints the help list.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("loaderopt")
                .requires(src -> src.hasPermission(0))

                .then(Commands.literal("status").executes(LoaderOptCommand::cmdStatus))
                .then(Commands.literal("timings").executes(LoaderOptCommand::cmdTimings))
                .then(Commands.literal("ticks").executes(LoaderOptCommand::cmdTicks))
                .then(Commands.literal("registry").executes(LoaderOptCommand::cmdRegistry))
                .then(Commands.literal("mods").executes(LoaderOptCommand::cmdMods))
                .then(Commands.literal("memory").executes(LoaderOptCommand::cmdMemory))
                .then(Commands.literal("intern").executes(LoaderOptCommand::cmdIntern))
                .then(Commands.literal("analyze").requires(src -> src.hasPermission(2)).executes(LoaderOptCommand::cmdAnalyze))
                .then(Commands.literal("reset").requires(src -> src.hasPermission(2)).executes(LoaderOptCommand::cmdReset))

                .executes(LoaderOptCommand::cmdHelp)
        );
    }

    // ── /loaderopt (help) ──────────────────────────────────────────────────

    private static int cmdHelp(CommandContext<CommandSourceStack> ctx) {
        // The help text is written out by hand, so a subcommand added in register also needs its
        // own line here.
        send(ctx, header("LoaderOptimization — Commands"));
        sendGray(ctx, "  /loaderopt status   — active optimization flags");
        sendGray(ctx, "  /loaderopt timings  — startup phase durations");
        sendGray(ctx, "  /loaderopt ticks    — server tick stats");
        sendGray(ctx, "  /loaderopt registry — registry namespace sizes");
        sendGray(ctx, "  /loaderopt mods     — loaded mod jar sizes");
        sendGray(ctx, "  /loaderopt memory   — JVM heap & GC info");
        sendGray(ctx, "  /loaderopt intern   — ResourceLocation intern cache");
        sendGray(ctx, "  /loaderopt analyze  — run & print full analysis");
        sendGray(ctx, "  /loaderopt reset    — clear accumulated stats");
        return 1;
    }

    // ── /loaderopt status ──────────────────────────────────────────────────

    private static int cmdStatus(CommandContext<CommandSourceStack> ctx) {
        // These flags are the cached Config fields, so before the first config event every line
        // shows OFF. Several labels differ from the config key names, such as Registry warm-up for
        // optimizeRegistryFreeze.
        send(ctx, header("Optimization Status"));
        sendFlag(ctx, "Registry warm-up",         Config.optimizeRegistryFreeze);
        sendFlag(ctx, "Registry lookup cache",    Config.cacheRegistryLookups);
        sendFlag(ctx, "Deduplicate listeners",    Config.deduplicateListeners);
        sendFlag(ctx, "Sort listener priorities", Config.sortListenerPriorities);
        sendFlag(ctx, "Parallel resource reload", Config.parallelResourceReload);
        sendFlag(ctx, "Cache pack metadata",      Config.cachePackMetadata);
        sendFlag(ctx, "Skip redundant classload", Config.skipRedundantClassloading);
        sendFlag(ctx, "Log slow ticks",           Config.logSlowListeners);
        sendFlag(ctx, "Print startup timings",    Config.printStartupTimings);
        sendGray(ctx, "Slow tick threshold: " + Config.slowListenerThresholdMs + "ms");
        sendGray(ctx, "JVM uptime: " + LoaderTweaks.getJvmUptimeMs() + "ms");
        return 1;
    }

    // ── /loaderopt timings ─────────────────────────────────────────────────

    private static int cmdTimings(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("Startup Phase Timings"));
        List<String> lines = StartupTimer.getLines();
        // An empty list gets a placeholder line rather than a bare header.
        if (lines.isEmpty()) {
            sendGray(ctx, "  No timing data recorded yet.");
        } else {
            for (String line : lines) sendGray(ctx, line);
        }
        return 1;
    }

    // ── /loaderopt ticks ───────────────────────────────────────────────────

    private static int cmdTicks(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("Server Tick Stats"));
        // The map stays empty until EventBusOptimizer has measured a complete tick, and it is
        // empty again after /loaderopt reset.
        if (EventBusOptimizer.TICK_TOTAL_MS.isEmpty()) {
            sendGray(ctx, "  No tick data yet (join a world first).");
            return 1;
        }
        EventBusOptimizer.TICK_TOTAL_MS.forEach((name, total) -> {
            long count = EventBusOptimizer.TICK_CALL_COUNT.getOrDefault(name,
                new AtomicLong(1)).get();
            // Same averaging as printTimingSummary: 1200 ms over 24 ticks gives 50.00, and a
            // missing or zero count is divided as 1.
            double avg = (double) total.get() / Math.max(1, count);
            sendGray(ctx, String.format("  %s: %dms total, %d ticks, avg %.2fms",
                name, total.get(), count, avg));
        });
        return 1;
    }

    // ── /loaderopt registry ────────────────────────────────────────────────

    private static int cmdRegistry(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("Registry Entries by Namespace"));
        var counts = RegistryOptimizer.getNamespaceCounts();
        if (counts.isEmpty()) {
            sendGray(ctx, "  No data (registry warm-up disabled or not run yet).");
        } else {
            // Sorted by entry count, largest first, so the biggest namespace heads the list; the
            // explicit type arguments let reversed() apply to a comparator over Integer values.
            counts.entrySet().stream()
                  .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                  .forEach(e -> sendGray(ctx, "  " + e.getKey() + ": " + e.getValue() + " entries"));
        }
        return 1;
    }

    // ── /loaderopt mods ────────────────────────────────────────────────────

    private static int cmdMods(CommandContext<CommandSourceStack> ctx) {
        // analyze() is called each time before its static fields are read below.
        ModLoadingProfiler.analyze();
        send(ctx, header("Loaded Mod Jars"));
        sendGray(ctx, "  Total mods loaded: " + ModLoadingProfiler.modCount);
        sendGray(ctx, String.format("  Total jar size: %.1f MB",
            ModLoadingProfiler.totalJarBytes / (1024.0 * 1024.0)));
        if (!ModLoadingProfiler.MOD_JAR_SIZES.isEmpty()) {
            sendGray(ctx, "  Top jars by size:");
            // Lists at most ten entries, taken in the map's own iteration order, with each size
            // divided by 1024 to show KB.
            ModLoadingProfiler.MOD_JAR_SIZES.entrySet().stream()
                    .limit(10)
                    .forEach(e -> sendGray(ctx,
                        String.format("    %s — %.1f KB", e.getKey(), e.getValue() / 1024.0)));
        } else {
            sendGray(ctx, "  (Run from a real instance with a mods folder to see jar sizes)");
        }
        return 1;
    }

    // ── /loaderopt memory ──────────────────────────────────────────────────

    private static int cmdMemory(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("JVM Memory & GC"));
        var mem  = ManagementFactory.getMemoryMXBean();
        var heap = mem.getHeapMemoryUsage();
        // Integer division truncates to whole megabytes, so 1,600,000,000 used bytes shows as 1525
        // MB.
        long usedMB    = heap.getUsed()      / 1_048_576L;
        long maxMB     = heap.getMax()       / 1_048_576L;
        long committed = heap.getCommitted() / 1_048_576L;

        sendGray(ctx, String.format("  Heap used:      %d MB", usedMB));
        sendGray(ctx, String.format("  Heap committed: %d MB", committed));
        sendGray(ctx, String.format("  Heap max:       %d MB", maxMB));
        // The percentage uses the truncated MB values. MemoryUsage reports max as -1 when
        // undefined, which truncates to 0 here and which Math.max turns into 1, so the division
        // still yields a number. With 512 used and 2048 max it prints 25.0%.
        sendGray(ctx, String.format("  Usage:          %.1f%%", 100.0 * usedMB / Math.max(1, maxMB)));

        // The returned array is read as collections at index 0 and milliseconds at index 1.
        long[] gcDelta = ModLoadingProfiler.gcDeltaSinceLoad();
        sendGray(ctx, "  GC collections since load: " + gcDelta[0]);
        sendGray(ctx, "  GC time since load: " + gcDelta[1] + "ms");

        List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
        sendGray(ctx, "  GC collectors:");
        // Unlike the delta above, these per-collector figures are cumulative since the JVM
        // started.
        for (var gc : gcs) {
            sendGray(ctx, String.format("    %s — %d collections, %dms",
                gc.getName(), gc.getCollectionCount(), gc.getCollectionTime()));
        }
        return 1;
    }

    // ── /loaderopt intern ──────────────────────────────────────────────────

    private static int cmdIntern(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("ResourceLocation Intern Cache"));
        sendGray(ctx, "  Cache size:  " + InterningCache.size() + " unique entries");
        sendGray(ctx, "  Cache hits:  " + InterningCache.hits());
        sendGray(ctx, "  Cache misses:" + InterningCache.misses());
        // hits() and misses() are read again for the rate below, so under concurrent interning the
        // printed numbers can differ slightly. The rate appears only when total is positive; for
        // example, 300 hits and 100 misses give 75.0%.
        long total = InterningCache.hits() + InterningCache.misses();
        if (total > 0) {
            sendGray(ctx, String.format("  Hit rate:    %.1f%%",
                    100.0 * InterningCache.hits() / total));
        }
        return 1;
    }

    // ── /loaderopt analyze ─────────────────────────────────────────────────

    private static int cmdAnalyze(CommandContext<CommandSourceStack> ctx) {
        send(ctx, header("Full Analysis"));

        ModLoadingProfiler.analyze();

        // Summary
        int enabledCount = countEnabled();
        // The fixed 9 matches the nine flags countEnabled checks; a new boolean option needs both
        // updated.
        sendGray(ctx, "  Active optimizations: " + enabledCount + "/9");
        sendGray(ctx, "  Mods loaded: " + ModLoadingProfiler.modCount);
        sendGray(ctx, String.format("  Total mod jars: %.1f MB",
            ModLoadingProfiler.totalJarBytes / (1024.0 * 1024.0)));
        sendGray(ctx, "  Config files: " + ModLoadingProfiler.configFileCount);

        // Memory
        var heap   = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long usedMB = heap.getUsed() / 1_048_576L;
        long maxMB  = heap.getMax()  / 1_048_576L;
        sendGray(ctx, String.format("  Heap: %dMB / %dMB (%.1f%%)", usedMB, maxMB,
            100.0 * usedMB / Math.max(1, maxMB)));

        long[] gcDelta = ModLoadingProfiler.gcDeltaSinceLoad();
        sendGray(ctx, "  GC since load: " + gcDelta[0] + " collections, " + gcDelta[1] + "ms");

        // Ticks
        AtomicLong tickTotal = EventBusOptimizer.TICK_TOTAL_MS.get("server_tick");
        AtomicLong tickCount = EventBusOptimizer.TICK_CALL_COUNT.get("server_tick");
        // Both counters are absent before the first measured tick and after reset, and the count
        // check keeps the division off zero; 600 ms over 12 ticks prints 50.00ms.
        if (tickTotal != null && tickCount != null && tickCount.get() > 0) {
            double avgTick = (double) tickTotal.get() / tickCount.get();
            sendGray(ctx, String.format("  Avg tick: %.2fms over %d ticks", avgTick, tickCount.get()));
        } else {
            sendGray(ctx, "  Tick data: not yet available");
        }

        // Intern
        sendGray(ctx, "  Intern cache: " + InterningCache.size() + " entries, " +
                InterningCache.hits() + " hits");

        // Registry
        int totalEntries = RegistryOptimizer.getNamespaceCounts().values()
            .stream().mapToInt(Integer::intValue).sum();
        // Summed over every namespace, so an empty map reports 0 entries.
        sendGray(ctx, "  Total registry entries: " + totalEntries);

        // Startup
        List<String> phases = StartupTimer.getLines();
        // Only the number of recorded lines is shown; /loaderopt timings prints them.
        sendGray(ctx, "  Startup phases tracked: " + phases.size());

        send(ctx, Component.literal("  Use /loaderopt <subcommand> for details.")
                .withStyle(ChatFormatting.YELLOW));
        return 1;
    }

    // ── /loaderopt reset ───────────────────────────────────────────────────

    private static int cmdReset(CommandContext<CommandSourceStack> ctx) {
        // Only tick, intern and startup data are cleared; registry counts and ModLoadingProfiler
        // figures are left as they are. EventBusOptimizer recreates its counters at the next
        // measured tick.
        EventBusOptimizer.TICK_TOTAL_MS.clear();
        EventBusOptimizer.TICK_CALL_COUNT.clear();
        InterningCache.clear();
        StartupTimer.clear();
        send(ctx, Component.literal("[LoaderOptimization] Stats reset.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static void send(CommandContext<CommandSourceStack> ctx, Component msg) {
        // sendSuccess takes a supplier for the message, and false keeps it from being relayed to
        // other operators.
        ctx.getSource().sendSuccess(() -> msg, false);
    }

    private static void sendGray(CommandContext<CommandSourceStack> ctx, String text) {
        send(ctx, Component.literal(text).withStyle(ChatFormatting.GRAY));
    }

    private static void sendFlag(CommandContext<CommandSourceStack> ctx,
                                  String label, boolean enabled) {
        // The ON label carries a trailing space so both prefixes have the same width and the
        // labels line up.
        MutableComponent prefix = Component.literal(enabled ? "  [ON ] " : "  [OFF] ")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED);
        send(ctx, prefix.append(Component.literal(label).withStyle(ChatFormatting.WHITE)));
    }

    private static MutableComponent header(String title) {
        // Headers are the only aqua, bold lines, which sets each section apart from the gray body
        // text.
        return Component.literal("── " + title + " ──")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
    }

    /**
     * Counts the same nine booleans that cmdStatus shows; the threshold is left out because it is
     * a number, not a switch.
     */
    private static int countEnabled() {
        int n = 0;
        if (Config.optimizeRegistryFreeze)    n++;
        if (Config.cacheRegistryLookups)      n++;
        if (Config.deduplicateListeners)      n++;
        if (Config.sortListenerPriorities)    n++;
        if (Config.parallelResourceReload)    n++;
        if (Config.cachePackMetadata)         n++;
        if (Config.skipRedundantClassloading) n++;
        if (Config.logSlowListeners)          n++;
        if (Config.printStartupTimings)       n++;
        return n;
    }
}
