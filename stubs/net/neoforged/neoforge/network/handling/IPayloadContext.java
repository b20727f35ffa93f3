// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending ServerPlayer; on the client the client's own player. */
    Player player();

    /** Runs the task on the receiving side's thread (the stand-in has one: it runs now). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
