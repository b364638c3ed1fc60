// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: shows a mod's
// settings and their current values.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer mod;

    /**
     * The parent is dropped here, while NeoForge's ConfigurationScreen keeps it to return to on
     * close.
     */
    public ConfigurationScreen(ModContainer mod, Screen parent) {
        this.mod = mod;
    }

    @Override
    public List<String> render() {
        List<String> lines = new ArrayList<>();
        for (ModConfig config : mod.getConfigs()) {
            lines.add("Configuration: " + config.getFileName());
            for (ModConfigSpec.ConfigValue<?> value : config.getSpec().getValues()) {
                lines.add("  " + value.getPath() + " = " + value.get());
            }
        }
        return lines;
    }
}
