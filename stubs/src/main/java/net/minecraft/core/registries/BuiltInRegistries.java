// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the root registry, holding
// a few registries that start with some of the game's own minecraft entries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY = new Registry<>();
    public static final Registry<Object> BLOCK = create("block", "stone", "dirt", "grass_block", "oak_log");
    public static final Registry<Object> ITEM = create("item", "stick", "apple", "diamond");

    private static Registry<Object> create(String name, String... vanillaEntries) {
        Registry<Object> registry = Registry.register(REGISTRY, ResourceLocation.fromNamespaceAndPath("minecraft", name), new Registry<>());
        for (String entry : vanillaEntries) {
            Registry.register(registry, ResourceLocation.fromNamespaceAndPath("minecraft", entry), entry);
        }
        return registry;
    }
}
