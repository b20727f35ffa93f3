// Stand-in for Minecraft's net.minecraft.world.level.Level, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * A world: block states by position (unset = air), block entities, entities, game and day time.
 * A client view (Level(source, true)) shares the source's storage, so it shows the server level.
 */
public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /**
     * Fixed for every dimension in this stub, unlike Minecraft, where the build range comes from
     * the dimension type (the Nether's starts at 0).
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    private static final int MAX_LIGHT = 15;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Storage storage;
    private final DamageSources damageSources = new DamageSources();

    /** What a level holds; shared between a server level and its client views. */
    protected static final class Storage {
        final Map<Long, BlockState> blocks = new HashMap<>();
        final Map<Long, BlockEntity> blockEntities = new HashMap<>();
        final Set<Long> lightSources = new HashSet<>();
        final List<Entity> entities = new ArrayList<>();
        int maxBlockY = MIN_Y;
        long gameTime;
        long dayTime;
        RecipeManager recipeManager;
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.storage = new Storage();
    }

    /** A view of source (e.g. the client's view of the server level) sharing its blocks, block entities, entities and time. */
    protected Level(Level source, boolean isClientSide) {
        this.dimension = source.dimension;
        this.isClientSide = isClientSide;
        this.storage = source.storage;
    }

    protected void setRecipeManager(RecipeManager recipeManager) {
        storage.recipeManager = recipeManager;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public RegistryAccess registryAccess() {
        // Always an empty registry access in this stub, unlike Minecraft, where a level exposes
        // the registries it was loaded with.
        return RegistryAccess.EMPTY;
    }

    public RecipeManager getRecipeManager() {
        if (storage.recipeManager == null) {
            storage.recipeManager = new RecipeManager();
        }
        return storage.recipeManager;
    }

    public long getGameTime() {
        return storage.gameTime;
    }

    public long getDayTime() {
        return storage.dayTime;
    }

    public void setDayTime(long dayTime) {
        storage.dayTime = dayTime;
    }

    // ---- blocks ----

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < MIN_Y || pos.getY() >= MAX_Y;
    }

    public boolean isLoaded(BlockPos pos) {
        // Any position inside the build height counts as loaded here; Minecraft also requires its
        // chunk to be loaded.
        return !isOutsideBuildHeight(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = storage.blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return storage.blockEntities.get(pos.asLong());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    /** Stores the state; makes or drops the block entity; lets the old block spill its contents and the new one react. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        long key = at.asLong();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged) {
            old.onRemove(this, at, state, false);
        }
        if (state.isAir()) {
            storage.blocks.remove(key);
        } else {
            storage.blocks.put(key, state);
            storage.maxBlockY = Math.max(storage.maxBlockY, at.getY());
        }
        if (state.getLightEmission() > 0) {
            storage.lightSources.add(key);
        } else {
            storage.lightSources.remove(key);
        }
        BlockEntity existing = storage.blockEntities.get(key);
        if (blockChanged && existing != null) {
            existing.setRemoved();
            storage.blockEntities.remove(key);
            existing = null;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (existing == null) {
                BlockEntity created = entityBlock.newBlockEntity(at, state);
                if (created != null) {
                    created.setLevel(this);
                    storage.blockEntities.put(key, created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        if (blockChanged) {
            state.onPlace(this, at, old, false);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    /** Replaces the block by its fluid (or air); when dropBlock, its loot (tool: none) drops as item entities. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        if (dropBlock && !isClientSide) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        }
        return setBlock(pos, fluid.createLegacyBlock(), 3);
    }

    /** Runs a block event now: the block (and its block entity) reacts, e.g. a chest lid opening. */
    public void blockEvent(BlockPos pos, Block block, int eventId, int eventParam) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, eventId, eventParam);
        }
    }

    /**
     * This and the next three methods do nothing in this stub; in Minecraft they reach clients as
     * effects, crack progress and sounds.
     */
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** NeoForge's capability lookup: asks the capability with the state and block entity at pos. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    // ---- light ----

    /** 0 by day, up to 11 at midnight: how much the sky light is dimmed at this time of day. */
    public int getSkyDarken() {
        // Computed on demand from the day time alone; Minecraft also darkens the sky for rain and
        // thunder.
        double dayFraction = (storage.dayTime / 24000.0 - 0.25) % 1.0;
        if (dayFraction < 0) dayFraction += 1.0;
        double eased = 0.5 - Math.cos(dayFraction * Math.PI) / 2.0;
        double timeOfDay = (dayFraction * 2.0 + eased) / 3.0;
        double brightness = Math.max(0.0, Math.min(1.0, 0.5 + 2.0 * Math.cos(timeOfDay * Math.PI * 2.0)));
        return (int) ((1.0 - brightness) * 11.0);
    }

    private boolean hasSkyLight() {
        // Only the Nether lacks sky light here; in Minecraft the End has none either, as its
        // dimension type says.
        return dimension != NETHER;
    }

    private boolean blocksLight(BlockState state) {
        return state.canOcclude();
    }

    private boolean canSeeSky(BlockPos pos) {
        for (int y = pos.getY() + 1; y <= storage.maxBlockY; y++) {
            BlockState above = storage.blocks.get(BlockPos.asLong(pos.getX(), y, pos.getZ()));
            if (above != null && blocksLight(above)) return false;
        }
        return true;
    }

    /**
     * Light spreads one level weaker per step through cells that do not block it: sky light from cells open to
     * the sky (dimmed by the time of day), block light from emitters such as torches (14) and lava (15).
     */
    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Light is searched out on each call rather than read from a light engine, and only
        // occluding blocks stop it, so water or leaves, which dim light in Minecraft, let it pass
        // in full here.
        int sky = hasSkyLight() ? MAX_LIGHT - getSkyDarken() : 0;
        int emitterCap = 0;
        for (long source : storage.lightSources) {
            BlockPos at = BlockPos.of(source);
            int manhattan = Math.abs(at.getX() - pos.getX()) + Math.abs(at.getY() - pos.getY()) + Math.abs(at.getZ() - pos.getZ());
            emitterCap = Math.max(emitterCap, getBlockState(at).getLightEmission() - manhattan);
        }
        int best = 0;
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(new long[] {pos.asLong(), 0});
        seen.add(pos.asLong());
        while (!queue.isEmpty()) {
            long[] entry = queue.poll();
            BlockPos cell = BlockPos.of(entry[0]);
            int dist = (int) entry[1];
            if (Math.max(sky, Math.min(emitterCap + dist, MAX_LIGHT)) - dist <= best) break;
            BlockState state = getBlockState(cell);
            best = Math.max(best, state.getLightEmission() - dist);
            if (dist > 0 && blocksLight(state)) continue;
            if (sky > 0 && canSeeSky(cell)) {
                best = Math.max(best, sky - dist);
            }
            for (Direction direction : Direction.values()) {
                BlockPos next = cell.relative(direction);
                if (dist < MAX_LIGHT && !isOutsideBuildHeight(next) && seen.add(next.asLong())) {
                    queue.add(new long[] {next.asLong(), dist + 1});
                }
            }
        }
        return Math.max(0, Math.min(MAX_LIGHT, best));
    }

    // ---- entities ----

    /** An entity counts here while it is not removed and its level is this one (or a view of the same storage). */
    private boolean isHere(Entity entity) {
        return !entity.isRemoved() && entity.level() != null && entity.level().storage == storage;
    }

    /**
     * Always true here, and adding the same object again is skipped; Minecraft refuses an entity
     * whose UUID is already present and returns false.
     */
    public boolean addFreshEntity(Entity entity) {
        if (!storage.entities.contains(entity)) { // entity.level() is already this level (set by its constructor or its teleport)
            storage.entities.add(entity);
        }
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : storage.entities) {
            if (entity.getId() == id && isHere(entity)) return entity;
        }
        return null;
    }

    @Nullable
    protected Entity getEntityByUuid(UUID uuid) {
        for (Entity entity : storage.entities) {
            if (entity.getUUID().equals(uuid) && isHere(entity)) return entity;
        }
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : storage.entities) {
            if (entity != except && isHere(entity) && entity.getBoundingBox().intersects(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : storage.entities) {
            if (type.isInstance(entity) && isHere(entity) && entity.getBoundingBox().intersects(box)) {
                T typed = type.cast(entity);
                if (predicate.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    /** Every entity of this level that is not removed (players included). */
    public Iterable<Entity> getAllEntities() {
        List<Entity> all = new ArrayList<>();
        for (Entity entity : storage.entities) {
            if (isHere(entity)) all.add(entity);
        }
        return all;
    }

    public List<? extends Player> players() {
        List<Player> found = new ArrayList<>();
        for (Entity entity : storage.entities) {
            if (entity instanceof Player player && isHere(player)) found.add(player);
        }
        return found;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        // Runs the event on this same entity at once; Minecraft's server sends it to clients,
        // which run it there.
        entity.handleEntityEvent(event);
    }

    /** One game tick: time, block entities with a ticker, then entities; removed entities leave the level. */
    public void tick() {
        if (isClientSide) {
            return; // a client view shares the server level's storage, which the server ticks
        }
        storage.gameTime++;
        // Day time always advances here; Minecraft stops it when the daylight cycle game rule is
        // off.
        storage.dayTime++;
        for (BlockEntity blockEntity : new ArrayList<>(storage.blockEntities.values())) {
            if (!blockEntity.isRemoved()) tickBlockEntity(blockEntity);
        }
        for (Entity entity : new ArrayList<>(storage.entities)) {
            if (isHere(entity)) entity.tick();
        }
        storage.entities.removeIf(entity -> !isHere(entity));
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = getBlockState(pos);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) ticker.tick(this, pos, state, blockEntity);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
