// Stand-in for Minecraft's net.minecraft.client.Minecraft, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

/**
 * The client of the integrated game. {@link #joinWorld} connects it to a server player: a ClientLevel over that
 * player's level and a LocalPlayer with its UUID, name, position and inventory. {@link #tick} posts
 * ClientTickEvent.Pre/Post and ticks the open screen; {@link #renderFrame} posts RenderLevelStageEvent and
 * RenderGuiEvent.Post and renders the screen into a recording GuiGraphics. Input arrives through
 * {@link #pressKey}/{@link #releaseKey}/{@link #typeChar}/{@link #click}/{@link #scroll} (and from the real GLFW
 * window's key events when one is open).
 */
public class Minecraft {
    public static final int WINDOW_WIDTH = 854;
    public static final int WINDOW_HEIGHT = 480;

    @Nullable
    private static Minecraft instance;

    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    public final Options options = new Options();
    /** Mouse position in GUI pixels (set by the host's input). */
    public double mouseX;
    public double mouseY;
    /** The last frame drawn by renderFrame. */
    @Nullable
    public GuiGraphics lastFrame;

    @Nullable
    private Window window;
    @Nullable
    private ClientPacketListener connection;
    @Nullable
    private ServerPlayer serverPlayer;
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Set<Integer> keysDown = new HashSet<>();
    @Nullable
    private EntityRenderDispatcher entityRenderDispatcher;

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the window and forgets the client (tests start again from a fresh client). */
    public static void resetInstance() {
        if (instance != null && instance.window != null) {
            instance.window.close();
        }
        instance = null;
    }

    public Window getWindow() {
        if (window == null) {
            window = new Window(WINDOW_WIDTH, WINDOW_HEIGHT);
            window.setGuiScale(window.calculateScale(options.guiScale().get(), isEnforceUnicode()));
            if (window.hasNativeWindow()) {
                GLFW.glfwSetKeyCallback(window.getWindow(), (handle, key, scanCode, action, mods) -> {
                    if (action == GLFW.GLFW_PRESS) {
                        pressKey(key);
                    } else if (action == GLFW.GLFW_RELEASE) {
                        releaseKey(key);
                    }
                });
            }
        }
        return window;
    }

    public boolean isEnforceUnicode() {
        return options.forceUnicodeFont().get();
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** The entity renderers, built from the registered providers on first use. */
    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) {
            entityRenderDispatcher = new EntityRenderDispatcher(font);
            entityRenderDispatcher.createRenderers();
        }
        return entityRenderDispatcher;
    }

    @Nullable
    public Entity getCameraEntity() {
        // Always the player here; Minecraft's camera entity can be another entity, as when
        // spectating.
        return player;
    }

    public static boolean renderNames() {
        return !getInstance().options.hideGui;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The server-side player this client plays (host glue of the integrated game). */
    @Nullable
    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    /** Connects the client to a server player: client level over its level, LocalPlayer with its UUID and name. */
    public void joinWorld(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.level = new ClientLevel(serverPlayer.level());
        this.player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getName().getString());
        this.gameMode = new MultiPlayerGameMode(this);
        this.connection = new ClientPacketListener();
        NetworkRegistry.setClientPlayer(player);
        ServerPlayer.menuOpenListener = (opener, serverMenu, title, extraData) -> {
            if (opener == this.serverPlayer) {
                openMenuScreen(serverMenu.getType(), serverMenu.containerId, title, extraData);
            }
        };
        syncPlayer();
    }

    /**
     * The client half of the server opening a menu for this player: builds the client menu with the menu type's
     * factory (reading the extra data the server wrote) and opens the screen registered for the type.
     */
    public boolean openMenuScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        if (player == null) {
            return false;
        }
        AbstractContainerMenu clientMenu = type.create(containerId, player.getInventory(), extraData);
        return MenuScreens.create(type, this, clientMenu, title);
    }

    /** Leaves the world: no level, no player, no screen. */
    public void disconnect() {
        setScreen(null);
        this.serverPlayer = null;
        this.level = null;
        this.player = null;
        this.gameMode = null;
        this.connection = null;
        this.hitResult = null;
        NetworkRegistry.setClientPlayer(null);
        ServerPlayer.menuOpenListener = null;
    }

    /** Copies the server player's level, position, rotation, sneaking and inventory to the client player. */
    public void syncPlayer() {
        if (serverPlayer == null || player == null) {
            return;
        }
        if (level == null || level.getServerLevel() != serverPlayer.level()) {
            joinWorld(serverPlayer);
            return;
        }
        player.moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                serverPlayer.getYRot(), serverPlayer.getXRot());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        Inventory from = serverPlayer.getInventory();
        Inventory to = player.getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            to.setItem(i, from.getItem(i));
        }
        to.selected = from.selected;
    }

    /** One client tick: the crosshair pick, ClientTickEvent.Pre, the screen's tick, ClientTickEvent.Post. */
    public void tick() {
        if (window != null) {
            window.pollEvents();
        }
        syncPlayer();
        pick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * What the crosshair is on: from the player's eyes along its look, the nearest entity box within entity reach
     * that is nearer than the first block within block reach, else that block (or a miss).
     */
    private void pick() {
        if (player == null || level == null) {
            return;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        hitResult = level.clip(new ClipContext(eye, eye.add(look.scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double reach = player.entityInteractionRange();
        double best = hitResult.getType() == HitResult.Type.MISS
                ? reach * reach : eye.distanceToSqr(hitResult.getLocation());
        Vec3 end = eye.add(look.scale(reach));
        for (Entity entity : level.getEntities(null, new AABB(eye, end),
                e -> e.isPickable() && !e.getUUID().equals(player.getUUID()))) {
            // Boxes are clipped as they are; Minecraft first inflates each by the entity's pick
            // radius.
            Vec3 at = entity.getBoundingBox().clip(eye, end).orElse(null);
            if (at != null && eye.distanceToSqr(at) < best) {
                best = eye.distanceToSqr(at);
                hitResult = new EntityHitResult(entity, at);
            }
        }
    }

    /**
     * Opens a screen (or closes the current one with null): the old screen's removed(), then for a new screen
     * every key is released and the screen is initialised at the GUI-scaled window size.
     */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        // A null screen stays null here; Minecraft opens the title screen when no level is loaded,
        // or the death screen for a dead player.
        this.screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            Window w = getWindow();
            newScreen.init(this, w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }

    /**
     * One frame: the level stages (RenderLevelStageEvent, AFTER_PARTICLES among them), the HUD
     * (RenderGuiEvent.Post) and the open screen, all into a new recording GuiGraphics, which is returned.
     */
    public GuiGraphics renderFrame(float partialTick) {
        Window w = getWindow();
        w.pollEvents();
        DeltaTracker deltaTracker = ignored -> partialTick;
        if (level != null && player != null) {
            Camera camera = new Camera();
            camera.setup(getCameraEntity(), partialTick);
            PoseStack poseStack = new PoseStack();
            renderEntities(camera, partialTick, poseStack);
            for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
                NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, deltaTracker, camera));
            }
        }
        GuiGraphics guiGraphics = new GuiGraphics(this);
        if (level != null && player != null) {
            // Only Post is posted here; NeoForge also posts RenderGuiEvent.Pre before the HUD.
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(guiGraphics, deltaTracker));
        }
        if (screen != null) {
            screen.render(guiGraphics, (int) mouseX, (int) mouseY, partialTick);
        }
        lastFrame = guiGraphics;
        return guiGraphics;
    }

    /** Renders every entity that has a renderer, relative to the camera (the camera entity itself is skipped). */
    private void renderEntities(Camera camera, float partialTick, PoseStack poseStack) {
        EntityRenderDispatcher dispatcher = getEntityRenderDispatcher();
        Entity crosshair = hitResult instanceof EntityHitResult entityHit ? entityHit.getEntity() : null;
        dispatcher.prepare(camera, crosshair);
        Vec3 cam = camera.getPosition();
        for (Entity entity : level.entitiesForRendering()) {
            // The camera entity is always skipped here; Minecraft draws it in third-person view.
            if (entity == getCameraEntity() || dispatcher.getRenderer(entity) == null) {
                continue;
            }
            // One fixed light value is passed for every entity; Minecraft uses the light at each
            // entity's position.
            dispatcher.render(entity, entity.getX() - cam.x, entity.getY() - cam.y, entity.getZ() - cam.z,
                    entity.getYRot(), partialTick, poseStack, renderBuffers.bufferSource(), 0xF000F0);
        }
    }

    /** Whether the key is held, by this client's input. */
    public boolean isKeyDown(int keyCode) {
        return keysDown.contains(keyCode);
    }

    /** A key goes down: to the open screen, else to the key mappings (held and clicked). */
    public void pressKey(int keyCode) {
        keysDown.add(keyCode);
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        if (screen != null) {
            // Scan code and modifiers are always 0 here; Minecraft passes the ones GLFW reported.
            screen.keyPressed(keyCode, 0, 0);
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }

    /** A key goes up: the key mappings let go of it. */
    public void releaseKey(int keyCode) {
        keysDown.remove(keyCode);
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(keyCode), false);
    }

    /** A typed character goes to the open screen. */
    public void typeChar(char codePoint) {
        if (screen != null) {
            // Modifiers are always 0 here, unlike Minecraft.
            screen.charTyped(codePoint, 0);
        }
    }

    /** Types every character of the text. */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            typeChar(c);
        }
    }

    /** A left click at (x, y) in GUI pixels: press and release on the open screen. Returns whether it was taken. */
    public boolean click(double x, double y) {
        this.mouseX = x;
        this.mouseY = y;
        if (screen == null) {
            return false;
        }
        Screen target = screen;
        boolean taken = target.mouseClicked(x, y, 0);
        target.mouseReleased(x, y, 0);
        return taken;
    }

    /** A mouse button goes down: to the open screen at the mouse position, else to the key mappings (held and clicked). */
    public void pressMouse(int button) {
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        if (screen != null) {
            screen.mouseClicked(mouseX, mouseY, button);
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }

    /** A mouse button goes up: to the open screen, else the key mappings let go of it. */
    public void releaseMouse(int button) {
        if (screen != null) {
            screen.mouseReleased(mouseX, mouseY, button);
        } else {
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
        }
    }

    /** A mouse wheel step at (x, y): positive scrollY is up. */
    public boolean scroll(double x, double y, double scrollY) {
        this.mouseX = x;
        this.mouseY = y;
        return screen != null && screen.mouseScrolled(x, y, 0.0, scrollY);
    }
}
