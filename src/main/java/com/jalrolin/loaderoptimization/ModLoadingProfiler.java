package com.jalrolin.loaderoptimization;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/**
 * ModLoadingProfiler — Per-mod loading diagnostics.
 *
 * Captures:
 *   • JAR file sizes for each mod (disk I/O proxy)
 *   • Garbage collection count and time baseline (memory pressure proxy)
 *   • Loaded mod count
 *   • Config file count (indirect disk-I/O proxy via config directory scan)
 */
public final class ModLoadingProfiler {

    private ModLoadingProfiler() {}

    // Populated during analyze()
    public static final Map<String, Long> MOD_JAR_SIZES = new LinkedHashMap<>();
    public static long   totalJarBytes    = 0L;
    public static long   gcCountAtLoad    = 0L;
    public static long   gcTimeAtLoad     = 0L;
    public static int    configFileCount  = 0;
    public static int    modCount         = 0;
    /**
     * Guards analyze(). Once true, the counters are never refreshed.
     */
    private static boolean analyzed       = false;

    /**
     * Scan the mods directory and capture baseline metrics.
     * Only the first call does any work.
     */
    public static void analyze() {
        if (analyzed) return;
        analyzed = true;

        // Snapshot GC counters as a baseline
        snapGcBaseline();

        // Scan mod JAR files for size metrics
        scanModJars();

        // Count TOML config files as an I/O proxy
        countConfigFiles();

        // Count loaded mods
        modCount = ModList.get().size();
    }

    private static void snapGcBaseline() {
        for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Sums across all collectors. A collector reporting -1 (undefined count) lowers the
            // total.
            gcCountAtLoad += gc.getCollectionCount();
            gcTimeAtLoad  += gc.getCollectionTime();
        }
    }

    private static void scanModJars() {
        final Path modsDir = FMLPaths.MODSDIR.get();
        // With no mods directory the map stays empty and totalJarBytes stays 0.
        if (!Files.isDirectory(modsDir)) return;

        // Only top-level *.jar files are scanned, with no recursion into subfolders.
        try (final DirectoryStream<Path> ds = Files.newDirectoryStream(modsDir, "*.jar")) {
            for (final Path jar : ds) {
                try {
                    final long size = Files.size(jar);
                    // Keyed by file name. A jar whose size can't be read is skipped and adds
                    // nothing to the total.
                    MOD_JAR_SIZES.put(jar.getFileName().toString(), size);
                    totalJarBytes += size;
                } catch (final IOException ignored) {}
            }
        } catch (final IOException ignored) {}

        // Sort descending by size
        final Map<String, Long> sorted = new LinkedHashMap<>();
        // Re-sorts by size, largest first. For example, a=5MB, b=1MB, c=3MB is stored in the order
        // a, c, b. The same LinkedHashMap is refilled so callers keep their reference.
        MOD_JAR_SIZES.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .forEachOrdered(e -> sorted.put(e.getKey(), e.getValue()));
        MOD_JAR_SIZES.clear();
        MOD_JAR_SIZES.putAll(sorted);
    }

    private static void countConfigFiles() {
        final Path cfgDir = FMLPaths.CONFIGDIR.get();
        if (!Files.isDirectory(cfgDir)) return;
        try (final DirectoryStream<Path> ds = Files.newDirectoryStream(cfgDir, "*.toml")) {
            // Counts only top-level .toml files. Configs in subfolders are not included.
            for (final Path ignored : ds) configFileCount++;
        } catch (final IOException ignored) {}
    }

    /** Returns current GC delta since we first called analyze(). */
    public static long[] gcDeltaSinceLoad() {
        long count = 0L, time = 0L;
        for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += gc.getCollectionCount();
            time  += gc.getCollectionTime();
        }
        // Returns {collections, milliseconds} since the baseline. If analyze() never ran, the
        // baseline is 0 and the totals count from JVM start.
        return new long[]{ count - gcCountAtLoad, time - gcTimeAtLoad };
    }
}
