// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public void register(TicketController controller) {
        for (TicketController c : controllers) {
            if (c.id().equals(controller.id())) {
                throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
            }
        }
        controllers.add(controller);
    }

    /** Stand-in glue: what was registered. */
    public List<TicketController> getControllers() {
        return List.copyOf(controllers);
    }
}
