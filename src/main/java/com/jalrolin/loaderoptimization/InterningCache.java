package com.jalrolin.loaderoptimization;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceLocation;

// Deduplicates ResourceLocation instances so that structurally equal ones
// share a single canonical object, kept in a ConcurrentHashMap.
public final class InterningCache {

    private InterningCache() {}

    private static final ConcurrentHashMap<ResourceLocation, ResourceLocation> CACHE =
        new ConcurrentHashMap<>(4096);

    private static final AtomicLong HITS   = new AtomicLong();
    private static final AtomicLong MISSES = new AtomicLong();

    // Return a canonical instance for the given ResourceLocation.
    public static ResourceLocation intern(ResourceLocation rl) {
        // putIfAbsent is atomic, so when threads race, the first instance stored becomes canonical
        // for everyone. Entries are only dropped by clear(), so the map grows by one per distinct
        // location.
        ResourceLocation existing = CACHE.putIfAbsent(rl, rl);
        if (existing != null) {
            HITS.incrementAndGet();
            return existing;
        }
        MISSES.incrementAndGet();
        return rl;
    }

    public static long hits()   { return HITS.get(); }
    public static long misses() { return MISSES.get(); }
    public static int  size()   { return CACHE.size(); }

    /**
     * After this, equal locations interned later get a new canonical object. It is not identical
     * to instances handed out before the clear.
     */
    public static void clear() {
        CACHE.clear();
        HITS.set(0);
        MISSES.set(0);
    }
}
