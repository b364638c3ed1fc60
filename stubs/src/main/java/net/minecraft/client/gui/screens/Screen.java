// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: a screen is shown as the lines of
// text it draws.
package net.minecraft.client.gui.screens;

import java.util.List;

public abstract class Screen {
    public abstract List<String> render();
}
