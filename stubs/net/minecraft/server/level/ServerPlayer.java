// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// The server side of a player, without a network connection: what it is told is kept in Player.messages (all of them,
// in order) and Player.overlayMessages (those shown above the hot bar); the menu it opened and its extra data are kept too.
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    // Called after a menu opened, so a client stand-in can open the matching screen.
    public interface MenuOpenListener {
        void onMenuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData);
    }

    @Nullable
    public static MenuOpenListener menuOpenListener;

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    @Nullable
    public RegistryFriendlyByteBuf lastMenuData;
    @Nullable
    public Component lastMenuTitle;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        displayClientMessage(message, overlay);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> { });
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(data);
        containerMenu = menu;
        lastMenuData = data;
        lastMenuTitle = provider.getDisplayName();
        if (menuOpenListener != null) {
            menuOpenListener.onMenuOpened(this, menu, lastMenuTitle,
                    new RegistryFriendlyByteBuf(data.copy(), registryAccess()));
        }
        return OptionalInt.of(containerCounter);
    }

    // A player moves to another level itself (no copy), then PlayerChangedDimensionEvent is posted.
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == level()) {
            return super.teleportTo(level, x, y, z, relative, yRot, xRot);
        }
        ResourceKey<Level> from = level().dimension();
        closeContainer();
        changeLevel(level, x, y, z, yRot, xRot);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        return true;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        teleportTo(level, x, y, z, Set.of(), yRot, xRot);
    }
}
