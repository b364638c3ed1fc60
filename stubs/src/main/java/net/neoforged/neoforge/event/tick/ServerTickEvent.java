// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: the start (Pre) and the
// end (Post) of a server tick.
package net.neoforged.neoforge.event.tick;

import net.neoforged.bus.api.Event;

public abstract class ServerTickEvent extends Event {
    public static class Pre extends ServerTickEvent {}

    public static class Post extends ServerTickEvent {}
}
