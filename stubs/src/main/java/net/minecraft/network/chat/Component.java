// Stand-in for Minecraft's net.minecraft.network.chat.Component: a chat message with its plain text.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The plain text of this component and all that is appended to it. */
    String getString();
}
