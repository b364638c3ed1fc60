/*
 * Sets up the mod's common side. The constructor registers the COMMON config, adds the
 * common-setup listener on the mod bus, and registers this instance on the game bus so its
 * @SubscribeEvent methods run. It then applies the early tweaks. During common setup, queued
 * main-thread work warms the registries and then applies the event-bus step. Command registration
 * goes through LoaderOptCommand. Server start and stop hand off to ResourceLoadOptimizer, which
 * runs the background pack scan and later stops it.
 */
package com.jalrolin.loaderoptimization;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * LoaderOptimization — Main mod entry point.
 *
 * Wires up the mod's startup and runtime helpers:
 *   • Registry warm-up (RegistryOptimizer)
 *   • Interned identifiers (InterningCache)
 *   • Event bus tweaks (EventBusOptimizer)
 *   • Background pack-metadata warm-up (ResourceLoadOptimizer)
 *   • Startup phase timings (StartupTimer)
 *   • Runtime commands  /loaderopt  (LoaderOptCommand)
 */
@Mod(LoaderOptimization.MODID)
public class LoaderOptimization {

    public static final String MODID = "loaderoptimization";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge passes the mod's own event bus and container. Registering the config comes before
     * LoaderTweaks.applyEarly, which reads Config.printStartupTimings.
     */
    public LoaderOptimization(IEventBus modEventBus, ModContainer modContainer) {

        // ── Config ─────────────────────────────────────────────────────────────
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // ── Lifecycle ──────────────────────────────────────────────────────────
        modEventBus.addListener(this::commonSetup);

        // ── Game events ────────────────────────────────────────────────────────
        NeoForge.EVENT_BUS.register(this);

        // ── Early-boot tweaks ──────────────────────────────────────────────────
        LoaderTweaks.applyEarly();

        LOGGER.info("[LoaderOptimization] Initialized.");
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Common setup
    // ──────────────────────────────────────────────────────────────────────────

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the lambda so it runs on the main thread after parallel setup, not on
        // a setup worker thread. Registry warm-up runs before the event-bus step.
        event.enqueueWork(() -> {
            RegistryOptimizer.optimize();
            EventBusOptimizer.optimize();
            LOGGER.info("[LoaderOptimization] Post-registration optimizations applied.");
        });
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Commands
    // ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Hands the Brigadier dispatcher to LoaderOptCommand so the /loaderopt tree is added each
        // time commands are registered.
        LoaderOptCommand.register(event.getDispatcher());
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Server lifecycle
    // ──────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Starts the background scan only when parallelResourceReload or cachePackMetadata is
        // enabled.
        ResourceLoadOptimizer.onServerStart();
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Shuts down the background pool if one was started. When timings are enabled, it also
        // logs the timing summaries, so they appear at server stop.
        ResourceLoadOptimizer.onServerStop();
    }
}
