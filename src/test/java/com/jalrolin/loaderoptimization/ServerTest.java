/*
 * Drives one dedicated-server run with the default config through ordered tests that share the
 * started host and its captured log. The steps go through loading, the written config file,
 * registry and event-bus setup, the pack scan, every subcommand, tick timing, stopping and reset.
 * Order matters because later steps read what earlier ones leave behind. The intern hit from step
 * 5 shows in its counts, the two ticks of step 6 show in analyze, and reset runs on the host
 * stopped in step 7.
 */
package com.jalrolin.loaderoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The mod's whole life on a dedicated server with the default config, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerTest extends HostTest {

    @BeforeAll
    static void startServer() throws Exception {
        // Two byte arrays that are not mod jars, plus a folder holding pack.mcmeta, give the pack
        // scan its three entries in step 4.
        Path mods = Files.createDirectories(gameDir.resolve("mods"));
        Files.write(mods.resolve("big.jar"), new byte[4096]);
        Files.write(mods.resolve("small.jar"), new byte[100]);
        Files.createDirectories(mods.resolve("pack"));
        Files.writeString(mods.resolve("pack/pack.mcmeta"), "{}");
        // Nine testmod items join the stub's four vanilla blocks and three vanilla items, which
        // gives 16 entries in 2 registries: testmod 9 and minecraft 7.
        for (int i = 0; i < 9; i++) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("testmod", "item" + i), "item" + i);
        }
        start(false);
    }

    @Test
    @Order(1)
    void loadsOnTheServerWithoutTheClientClass() {
        assertTrue(log().contains("Early tweaks applied"));
        assertTrue(log().contains("[LoaderOptimization] Initialized."));
        // Only this mod is loaded, from the classpath, because neither file in mods contains a
        // mods.toml.
        assertEquals(1, ModList.get().size());
        // The server dist has no config screen extension, which shows the client class was not
        // registered.
        assertTrue(ModList.get().getModContainerById(LoaderOptimization.MODID).orElseThrow()
                .getCustomExtension(IConfigScreenFactory.class).isEmpty());
        assertFalse(log().contains("Client setup complete"));
    }

    @Test
    @Order(2)
    void writesTheConfigFileWithDefaultsAndComments() throws Exception {
        String file = Files.readString(gameDir.resolve("config/loaderoptimization-common.toml"));
        assertTrue(file.contains("#Millisecond threshold for 'logSlowListeners'."));
        // The file keeps the spec's order: registry freeze, then the threshold, then startup
        // timings.
        assertTrue(file.indexOf("optimizeRegistryFreeze = true") < file.indexOf("slowListenerThresholdMs = 50"));
        assertTrue(file.indexOf("slowListenerThresholdMs = 50") < file.indexOf("printStartupTimings = true"));
        assertTrue(Config.optimizeRegistryFreeze && Config.printStartupTimings);
        assertEquals(50, Config.slowListenerThresholdMs);
    }

    @Test
    @Order(3)
    void commonSetupWarmsTheRegistriesAndTheEventBusOptimizer() {
        assertTrue(log().contains("Registry warm-up: 16 entries across 2 registries"));
        assertTrue(log().contains("testmod → 9 entries"));
        assertTrue(log().contains("Event-bus optimizer ready (slow-tick logging: true, threshold: 50ms)."));
        // Warm-up interned all 16 entries, which is why interning minecraft:stone in step 5 counts
        // as a hit.
        assertEquals(16, InterningCache.size());
        String registry = send("loaderopt registry");
        // testmod, with more entries, must be listed before minecraft.
        assertTrue(registry.indexOf("testmod: 9 entries") < registry.indexOf("minecraft: 7 entries"));
    }

    @Test
    @Order(4)
    void serverStartScansTheModsFolderForFreshPacks() throws Exception {
        // The scan runs on its own thread after server start, so the log is polled until it
        // reports the three entries.
        await(() -> log().contains("Pack-meta warm-up complete: 3 entries indexed."));
        Path mods = gameDir.resolve("mods");
        assertTrue(ResourceLoadOptimizer.isPackFresh(mods.resolve("big.jar")));
        assertTrue(ResourceLoadOptimizer.isPackFresh(mods.resolve("pack/pack.mcmeta")));
        // The folder itself is not indexed; only the pack.mcmeta inside it is.
        assertFalse(ResourceLoadOptimizer.isPackFresh(mods.resolve("pack")));
        // Setting small.jar's modification time to 1000 ms after the epoch makes its indexed entry
        // stale.
        Files.setLastModifiedTime(mods.resolve("small.jar"), FileTime.fromMillis(1000));
        assertFalse(ResourceLoadOptimizer.isPackFresh(mods.resolve("small.jar")));
    }

    @Test
    @Order(5)
    void everySubcommandAnswersBeforeAnyTick() {
        assertTrue(send("loaderopt").contains("/loaderopt reset    — clear accumulated stats"));
        assertTrue(send("loaderopt status").contains("[ON ] Print startup timings\nSlow tick threshold: 50ms"));
        assertTrue(send("loaderopt timings").contains("RegistryOptimizer.optimize"));
        assertTrue(send("loaderopt ticks").contains("No tick data yet"));
        // The host strips a leading slash, so this reaches the same command.
        String mods = send("/loaderopt mods");
        assertTrue(mods.contains("Total mods loaded: 1"));
        // Sizes are shown in KB with one decimal, so 4096 bytes is 4.0 KB and 100 bytes is 0.1 KB;
        // the larger jar comes first.
        assertTrue(mods.indexOf("big.jar — 4.0 KB") < mods.indexOf("small.jar — 0.1 KB"));
        assertTrue(send("loaderopt memory").contains("GC collectors:"));
        InterningCache.intern(ResourceLocation.fromNamespaceAndPath("minecraft", "stone"));
        // The 16 misses come from warm-up, and the single hit comes from the stone lookup just
        // above.
        assertTrue(send("loaderopt intern").contains("Cache size:  16 unique entries\n  Cache hits:  1\n  Cache misses:16"));
        String analyze = send("loaderopt analyze");
        assertTrue(analyze.contains("Active optimizations: 9/9"));
        assertTrue(analyze.contains("Tick data: not yet available"));
        assertTrue(analyze.contains("Total registry entries: 16"));
        // An unknown subcommand reaches the console as the dispatcher's error message.
        assertEquals("Unknown command: loaderopt nothing", send("loaderopt nothing"));
        var dispatcher = new CommandDispatcher<CommandSourceStack>();
        LoaderOptCommand.register(dispatcher);
        // A source at permission level 0 can run status, but reset and analyze are hidden from it,
        // so the dispatcher rejects them as unknown.
        var player = new CommandSourceStack(0, line -> {});
        assertEquals(1, dispatcher.execute("loaderopt status", player));
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("loaderopt reset", player));
        assertThrows(IllegalArgumentException.class, () -> dispatcher.execute("loaderopt analyze", player));
    }

    @Test
    @Order(6)
    void ticksAreCountedAndASlowOneIsReported() throws Exception {
        // A Post with no Pre before it records nothing.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        assertTrue(EventBusOptimizer.TICK_CALL_COUNT.isEmpty());
        // A host tick posts Pre and Post back to back, far below the 50 ms threshold, so nothing
        // slow is logged.
        host.tick();
        assertFalse(log().contains("Slow server tick"));
        // Pre, a 150 ms pause, then Post makes one tick three times the threshold; with the host
        // tick, that makes two counted ticks.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre());
        Thread.sleep(150);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post());
        assertTrue(log().contains("Slow server tick detected: "));
        assertTrue(send("loaderopt ticks").contains(" 2 ticks, avg "));
        assertTrue(send("loaderopt analyze").contains("over 2 ticks"));
    }

    @Test
    @Order(7)
    void stopShutsTheScanDownAndLogsTheTimings() throws Exception {
        // Stop posts ServerStoppingEvent and stops the watcher, so the summaries are logged by the
        // time it returns. The scan thread may end later, so it is awaited.
        host.stop();
        assertTrue(log().contains("Tick timing summary:"));
        assertTrue(log().contains("Startup phase timings:"));
        assertTrue(log().contains("  Total tracked: "));
        await(() -> !scanThreadAlive());
    }

    @Test
    @Order(8)
    void resetClearsTicksInternCacheAndTimingsButKeepsRegistryCounts() {
        // Commands still run after stop, because stop only posts the event and ends the watcher;
        // registry counts survive the reset.
        assertTrue(send("loaderopt reset").contains("Stats reset."));
        assertTrue(send("loaderopt ticks").contains("No tick data yet"));
        assertTrue(send("loaderopt intern").contains("Cache size:  0 unique entries"));
        assertTrue(send("loaderopt timings").contains("No timing data recorded yet."));
        assertTrue(send("loaderopt registry").contains("testmod: 9 entries"));
    }
}
