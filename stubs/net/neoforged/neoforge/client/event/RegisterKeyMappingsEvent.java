// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod bus: adds key mappings to the options (the controls list). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public RegisterKeyMappingsEvent() {}

    /** Adds the mapping to the client's options. */
    public void register(KeyMapping mapping) {
        Minecraft.getInstance().options.addKeyMapping(mapping);
    }
}
