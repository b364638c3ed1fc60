/*
 * Client-only counterpart, loaded only on the client dist. It registers NeoForge's built-in
 * configuration screen as this mod's config screen factory, so the mod list can open an editor for
 * the registered config. It also logs a line once client setup fires.
 */
package com.jalrolin.loaderoptimization;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * LoaderOptimization — Client-side entry point.
 *
 * Registers the NeoForge-native Configuration Screen so players can
 * tweak loader settings without editing TOML files by hand.
 */
@Mod(value = LoaderOptimization.MODID, dist = Dist.CLIENT)
@EventBusSubscriber(modid = LoaderOptimization.MODID, value = Dist.CLIENT)
public class LoaderOptimizationClient {

    /**
     * ConfigurationScreen::new serves as the IConfigScreenFactory, building the screen from this
     * container's registered configs.
     */
    public LoaderOptimizationClient(ModContainer container) {
        container.registerExtensionPoint(
                IConfigScreenFactory.class,
                ConfigurationScreen::new
        );
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        LoaderOptimization.LOGGER.info("[LoaderOptimization] Client setup complete. Config screen registered.");
    }
}
