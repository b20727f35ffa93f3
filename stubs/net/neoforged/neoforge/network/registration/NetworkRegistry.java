// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry, written for this project (aicompanion); not NeoForge's code.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The stand-in's one-JVM "connection": the registered payloads of each direction, and the client's player (set by the
 * client host when its player joins). Delivering a payload encodes it with its STREAM_CODEC into a netty buffer, decodes
 * a fresh copy and calls the receiving side's handler.
 */
public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                System.err.println("Failed to process a synchronized task of a payload: " + e);
                e.printStackTrace();
                return CompletableFuture.failedFuture(e);
            }
        }
    }

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new LinkedHashMap<>();
    @Nullable
    private static Player clientPlayer;

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toServer) {
        Map<ResourceLocation, Registration<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        table.put(type.id(), new Registration<>(codec, handler));
    }

    /** The payload ids registered for that direction. */
    public static Set<ResourceLocation> getPayloadIds(boolean toServer) {
        return Set.copyOf((toServer ? TO_SERVER : TO_CLIENT).keySet());
    }

    /** Set by the client host when its player joins; null when there is no client. */
    public static void setClientPlayer(@Nullable Player player) {
        clientPlayer = player;
    }

    @Nullable
    public static Player getClientPlayer() {
        return clientPlayer;
    }

    /** Throws unless the payload's type is registered for that direction. */
    public static void checkRegistered(CustomPacketPayload payload, boolean toServer) {
        if (!(toServer ? TO_SERVER : TO_CLIENT).containsKey(payload.type().id())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
    }

    /** Encodes, decodes and hands the copy to the receiving side's handler, whose context player is {@code receiver}. */
    @SuppressWarnings("unchecked")
    public static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        checkRegistered(payload, toServer);
        Registration<CustomPacketPayload> reg =
                (Registration<CustomPacketPayload>) (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
        ByteBuf raw = Unpooled.buffer();
        try {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, receiver.registryAccess());
            reg.codec().encode(buf, payload);
            CustomPacketPayload copy = reg.codec().decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                        + " bytes unread");
            }
            reg.handler().handle(copy, new Context(receiver));
        } finally {
            raw.release();
        }
    }
}
