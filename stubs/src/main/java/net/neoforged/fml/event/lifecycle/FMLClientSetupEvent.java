// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: client setup.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
