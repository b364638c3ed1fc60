// Stand-in for FML's net.neoforged.fml.event.config.ModConfigEvent: a mod's config was loaded, or read
// again after its file changed. Not abstract, since the event bus takes listeners only for concrete events.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class ModConfigEvent extends Event implements IModBusEvent {
    public static class Loading extends ModConfigEvent {}

    public static class Reloading extends ModConfigEvent {}
}
