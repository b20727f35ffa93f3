// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Runs at once; NeoForge's bus starts shut down.
 */
public final class NeoForge {
    /** The game bus: a real net.neoforged.bus event bus that refuses mod-bus events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(eventType -> {
        if (IModBusEvent.class.isAssignableFrom(eventType)) {
            throw new IllegalArgumentException("IModBusEvent events are not allowed on the common NeoForge bus: " + eventType);
        }
    }).build();

    private NeoForge() {
    }
}
