package com.jalrolin.loaderoptimization;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.neoforged.fml.loading.FMLPaths;

/**
 * ResourceLoadOptimizer — Caches resource-pack discovery metadata.
 *
 * This class:
 *   • Scans the mods directory on a background thread.
 *   • Builds an in-memory index of modification times so packs can be checked for changes.
 */
public final class ResourceLoadOptimizer {

    private ResourceLoadOptimizer() {}

    /** per-path → last-modified timestamp (ms) for cheap change detection. */
    private static final Map<Path, Long> PACK_META_MTIME_CACHE = new ConcurrentHashMap<>();

    private static ExecutorService bgPool;
    private static Future<?>       warmupFuture;

    // ──────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Start background resource warm-up.  Called from onServerStarting()
     * so it runs concurrently with the server setup work.
     */
    public static void onServerStart() {
        // Runs if either flag is on. With both off no pool is created and onServerStop only prints
        // timings.
        if (!Config.parallelResourceReload && !Config.cachePackMetadata) return;

        if (Config.printStartupTimings) StartupTimer.recordPhase("ResourceLoadOptimizer.onServerStart");

        // Single low-priority daemon thread.
        bgPool = Executors.newSingleThreadExecutor(r -> {
            // A daemon thread never keeps the JVM alive at shutdown. Minimum priority leaves the
            // CPU to server setup.
            Thread t = new Thread(r, "LoaderOpt-ResourceWarm");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });

        // One scan is submitted per server start. Its result lands only in PACK_META_MTIME_CACHE.
        warmupFuture = bgPool.submit(ResourceLoadOptimizer::warmPackMeta);
    }

    /**
     * Shutdown the background pool.  Call from onServerStopping().
     */
    public static void onServerStop() {
        // shutdownNow interrupts a scan still running, so the cache may hold only part of the mods
        // directory.
        if (bgPool != null) bgPool.shutdownNow();
        // Timings are logged at stop, so they also include phases recorded after startup.
        if (Config.printStartupTimings) {
            EventBusOptimizer.printTimingSummary();
            StartupTimer.printAll();
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Internal logic
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Records modification times of files in the mods directory and of
     * `pack.mcmeta` files inside its subdirectories.
     */
    private static void warmPackMeta() {
        final Path modsDir = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(modsDir)) return;

        int found = 0;
        // Lists only direct children of the mods directory.
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir)) {
            for (final Path entry : stream) {
                found += indexEntry(entry);
            }
        } catch (IOException e) {
            // An error while listing ends the scan. Entries indexed so far stay in the cache.
            LoaderOptimization.LOGGER.warn("[LoaderOptimization] Resource warm-up encountered an error: {}", e.getMessage());
        }

        LoaderOptimization.LOGGER.info("[LoaderOptimization] Pack-meta warm-up complete: {} entries indexed.", found);
    }

    private static int indexEntry(final Path entry) {
        int count = 0;
        try {
            // Attributes follow symlinks, so a linked jar or folder is indexed by its target's
            // type and time.
            final BasicFileAttributes attrs = Files.readAttributes(entry, BasicFileAttributes.class);
            if (attrs.isRegularFile()) {
                PACK_META_MTIME_CACHE.put(entry, attrs.lastModifiedTime().toMillis());
                count++;
            } else if (attrs.isDirectory()) {
                // A directory contributes only its pack.mcmeta, keyed by that file's path, not the
                // directory's.
                final Path meta = entry.resolve("pack.mcmeta");
                if (Files.exists(meta)) {
                    final BasicFileAttributes ma = Files.readAttributes(meta, BasicFileAttributes.class);
                    PACK_META_MTIME_CACHE.put(meta, ma.lastModifiedTime().toMillis());
                    count++;
                }
            }
        } catch (IOException ignored) {}
        return count;
    }

    /** Returns true if the given path's mtime has NOT changed since the last scan. */
    public static boolean isPackFresh(final Path packPath) {
        try {
            // -1 marks "not cached". A directory pack must be checked through its pack.mcmeta
            // path, since that is the key stored.
            long cached = PACK_META_MTIME_CACHE.getOrDefault(packPath, -1L);
            if (cached < 0) return false;
            long current = Files.getLastModifiedTime(packPath).toMillis();
            // Exact millisecond equality, so any change, even to an earlier time, reads as stale.
            return cached == current;
        } catch (IOException e) {
            return false;
        }
    }
}
