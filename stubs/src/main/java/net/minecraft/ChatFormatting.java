// Stand-in for Minecraft's net.minecraft.ChatFormatting: the chat colours and styles the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GRAY, GREEN, RED, WHITE, YELLOW, BOLD
}
