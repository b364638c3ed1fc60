// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.IConfigScreenFactory: what the Mods
// screen's Config button calls to open a mod's config screen.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
