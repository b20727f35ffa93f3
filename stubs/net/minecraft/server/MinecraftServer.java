// Stand-in for Minecraft's net.minecraft.server.MinecraftServer, written for this project (aicompanion); not Mojang's code.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The integrated server: the overworld and the nether, the player list and the recipes. tick() runs one game
 * tick of every level. The saved data of each level lives in worldSave (the stand-in's world folder): give a new
 * server the old one's getWorldSave() to load what the old one saved.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, Map<String, CompoundTag>> worldSave;
    private final PlayerList playerList;
    private final RecipeManager recipeManager = new RecipeManager();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer() {
        this(new HashMap<>());
    }

    public MinecraftServer(Map<ResourceKey<Level>, Map<String, CompoundTag>> worldSave) {
        Bootstrap.bootStrap();
        this.worldSave = worldSave;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER)) {
            levels.put(key, new ServerLevel(this, key, worldSave.computeIfAbsent(key, k -> new HashMap<>())));
        }
        this.playerList = new PlayerList(this);
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public Map<ResourceKey<Level>, Map<String, CompoundTag>> getWorldSave() {
        return worldSave;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the task now: the stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One game tick of every level. */
    public void tick() {
        if (!running) return;
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    /** Writes every level's dirty saved data into the world save. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
        return true;
    }

    /** ServerStoppingEvent, then everything is saved and the server stops. */
    public void stopServer() {
        if (!running) return;
        ServerLifecycleHooks.handleServerStopping(this);
        saveAllChunks(false, true, false);
        running = false;
        ServerLifecycleHooks.handleServerStopped(this);
    }
}
