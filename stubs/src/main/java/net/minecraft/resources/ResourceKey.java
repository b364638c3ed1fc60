// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: the key of one registry entry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}
