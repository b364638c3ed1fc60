// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: a namespaced identifier.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // Any text is accepted here, whereas Minecraft throws on invalid characters.
        return new ResourceLocation(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
