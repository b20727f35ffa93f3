// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.fml.event;

/** Marker of the events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
