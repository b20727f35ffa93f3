package com.garnetec.aicompanion.client;

import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CombatRangeMode;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.network.CompanionListRequestPayload;
import com.garnetec.aicompanion.network.CompanionListResponsePayload;
import com.garnetec.aicompanion.network.CompanionManagementCommandPayload;
import com.garnetec.aicompanion.network.EditFuelListPayload;
import com.garnetec.aicompanion.network.SetCompanionSkinPayload;
import com.garnetec.aicompanion.network.SetShieldGuardRatioPayload;
import com.garnetec.aicompanion.network.SpawnCompanionPayload;
import com.garnetec.aicompanion.network.StartItemSearchWorkPayload;
import com.garnetec.aicompanion.network.StartMiningWorkPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Companion manager screen. A companion list on the left and six tabs on the right: basic commands, work mode, skin,
 * smelting fuel list, display settings and progress.
 * <p>
 * The companion list comes from {@link CompanionListClientCache}, which is refreshed from the server periodically.
 */
public class CompanionManagerScreen extends Screen {

    private static final int REFRESH_INTERVAL_TICKS = 20;
    private static final int BASE_PANEL_WIDTH = 260;
    /** 進捗タブは右ペインを広く取る (進捗行 + ログ行を読みやすく)。 */
    private static final int PROGRESS_PANEL_MAX_WIDTH = 440;
    private static final int TAB_COUNT = 6;
    /** Default and maximum panel height. Each tab fits its content between the minimum and this. */
    private static final int PANEL_HEIGHT = 310;
    private static final int MIN_PANEL_HEIGHT = 150;
    private static final int LIST_WIDTH = 120;
    /**
     * Vertical stride of button rows. The buttons themselves are ROW_HEIGHT - 4 = 18 px tall.
     */
    private static final int ROW_HEIGHT = 22;
    /** Height of the tab strip attached outside the panel's top edge. */
    private static final int TAB_HEIGHT = 20;
    private static final int TAB_MARGIN = 2;
    /** Maximum number of suggestion rows. */
    private static final int MAX_SUGGESTIONS = 5;
    private static final int SUGGESTION_ROW_HEIGHT = 10;
    /** Default count for mining and item-search targets. */
    private static final int DEFAULT_TARGET_COUNT = 64;
    /** Maximum entries in each pending mining / item-search list. */
    private static final int MAX_ITEM_TARGETS = 5;
    private static final int PENDING_LIST_ROW_HEIGHT = 10;
    private static final int COMPANION_LIST_MAX_ROW_HEIGHT = 22;
    /** Height of the role section (role buttons plus per-role counts). */
    private static final int ROLE_SECTION_HEIGHT = 48;
    /** Display order of the role buttons (matches ROLE_INTENTS). */
    private static final CompanionRole[] ROLE_ORDER = {
            CompanionRole.COMBAT, CompanionRole.EXPLORER, CompanionRole.BASE};
    private static final CommandIntent[] ROLE_INTENTS = {
            CommandIntent.SET_ROLE_COMBAT, CommandIntent.SET_ROLE_EXPLORER, CommandIntent.SET_ROLE_BASE};
    /** Work-mode tab: stop-button cluster below the companion list. */
    private static final int LEFT_CLUSTER_HEIGHT = 18;
    private static final int LEFT_CLUSTER_GAP = 8;
    private static final CommandIntent[] ACTIONS = {
            CommandIntent.RECALL, CommandIntent.FOLLOW, CommandIntent.SIT,
            CommandIntent.RETREAT, CommandIntent.COMBAT_ACTIVE, CommandIntent.COMBAT_PASSIVE};
    /** Commands for non-combat roles, without the combat stance toggles. */
    private static final CommandIntent[] ACTIONS_NO_COMBAT_STANCE = {
            CommandIntent.RECALL, CommandIntent.FOLLOW, CommandIntent.SIT,
            CommandIntent.RETREAT};
    /** Maximum fuel rows shown. */
    private static final int MAX_FUEL_ENTRIES = 16;

    /**
     * Basic-tab commands to show. Combat stance toggles are shown only for combat-role companions.
     */
    private static CommandIntent[] basicActionsFor(CompanionRole role) {
        return role == CompanionRole.COMBAT ? ACTIONS : ACTIONS_NO_COMBAT_STANCE;
    }
    /** Max visible buttons in the "Custom" section of the skin tab; the list scrolls beyond this. */
    private static final int MAX_CUSTOM_SKIN_BUTTONS = 5;

    /** Manager tabs. */
    private enum Tab { BASIC, WORK_MODE, SKIN, SMELT, DISPLAY, PROGRESS }

    /** Input field that owns the suggestion panel. */
    private enum SuggestField { NONE, MINING_TARGET, ITEM_SEARCH, FUEL_ADD }

    private Tab activeTab = Tab.BASIC;
    /** Number of basic-tab action rows shared by layout and rendering. */
    private int basicActionRows = ACTIONS.length;
    private List<CompanionListResponsePayload.Summary> companions = List.of();
    private int lastSeenVersion = -1;
    /**
     * -1 means no selection. The value is an index into companions, not an id.
     */
    private int selectedIndex = -1;
    /** ID of the companion waiting for disband confirmation. First click arms it; second click disbands it. */
    @Nullable
    private UUID pendingDeleteConfirmId = null;
    private int refreshCooldown = 0;
    /** Shield-guard value sent to the server but not yet reported back in the companion list. */
    @Nullable
    private UUID pendingShieldRatioId = null;
    /**
     * -1 while nothing is pending.
     */
    private int pendingShieldRatioPercent = -1;

    private int panelLeft;
    private int panelTop;
    /** Fitted to the active tab's content by rebuildManagerWidgets. */
    private int panelHeight = PANEL_HEIGHT;
    private int panelWidth = BASE_PANEL_WIDTH;

    /** Activity log scroll offset and draw area, set by rendering for mouse-wheel scrolling and clicks. */
    private int logScroll = 0;
    private int logListTop = -1;
    private int logListBottom = -1;
    private int logVisibleRows = 0;
    /** Entry ids of the visible log rows, by row (rebuilt every render). */
    private List<Integer> logRowIds = List.of();

    /** Row slot height of the companion list, set on each build. */
    private int companionListSlotHeight = ROW_HEIGHT;

    /** Work-mode layout derived by rebuild and shared by rendering and click handling. */
    @Nullable
    private WorkModeLayout workModeLayout;

    /**
     * Set when a pending list was edited locally, so the next build does not overwrite it with server values.
     */
    private boolean pendingListsEditedLocally = false;

    /**
     * Absolute Y values, set only when the field-work widgets are built and null otherwise.
     */
    private record WorkModeLayout(int miningTop, int miningStartY, int itemSearchTop, int itemSearchStartY, int statusY) {}

    @Nullable
    private EditBox targetBlockBox;
    @Nullable
    private EditBox miningCountBox;
    @Nullable
    private EditBox itemSearchBox;
    /** Count box below the item-search target box. */
    @Nullable
    private EditBox itemSearchCountBox;
    /** "Add fuel" input box (SMELT tab). Accepts item ids and display names. */
    @Nullable
    private EditBox fuelAddBox;
    /** Last fuel-list cache version seen by the SMELT tab. */
    private int lastSeenFuelVersion = -1;
    /**
     * Suggestion row. displayLabel holds the resolved localized name.
     */
    private record SuggestionEntry(ResourceLocation id, String displayLabel) {}

    /** Block id and count kept in the pending mining list. */
    private record PendingMiningEntry(ResourceLocation blockId, int count) {}

    /** Item and count entry kept in the item-search list. */
    private record PendingItemEntry(ResourceLocation itemId, int count) {}


    /** Client-local pending mining list for each companion. Persists over the work-mode tab for each selection. */
    private static final Map<UUID, List<PendingMiningEntry>> PENDING_MINING_BY_COMPANION = new HashMap<>();
    /** Client-local pending item-search list for each companion. Persists like the mining list. */
    private static final Map<UUID, List<PendingItemEntry>> PENDING_ITEM_BY_COMPANION = new HashMap<>();

    /**
     * Point to the lists in the static maps for the selected companion once the work tab is built.
     */
    private List<PendingMiningEntry> pendingMiningTargets = List.of();
    private List<PendingItemEntry> pendingItemTargets = List.of();

    /**
     * Scroll offset of custom skins in the skin tab. Always maintained as
     * 0 <= skinScrollOffset <= max(0, totalCustomSkins - MAX_CUSTOM_SKIN_BUTTONS).
     */
    private int skinScrollOffset = 0;
    /** Skin-tab custom-list area for mouse-wheel scrolling (rebuilt every build, rect like log area). */
    private int skinListLeft = -1;
    private int skinListTop = -1;
    private int skinListWidth = -1;
    private int skinListBottom = -1;

    private List<SuggestionEntry> suggestions = List.of();
    @Nullable
    private String lastSuggestQuery;
    /** Field that opened the current suggestion panel. */
    private SuggestField suggestSource = SuggestField.NONE;
    /** Top Y of the currently displayed suggestion panel. Negative means hidden. */
    private int suggestionsTop = -1;
    /** Overlay start Y computed by updateSuggestionState and used during render. Negative means hidden. */
    private int suggestOverlayTop = -1;
    /** Effective top Y of the pending mining list (negative means hidden). Used for click handling. */
    private int pendingMiningListTop = -1;
    /** Effective top Y of the pending item-search list (negative means hidden). Used for click handling. */
    private int pendingItemListTop = -1;

    /** Minimum GUI size in scaled pixels that the manager must fit without internal scrolling. */
    private static final int FIT_MIN_WIDTH = 272;
    private static final int FIT_MIN_HEIGHT = 340;
    /** Lowest GUI scale used when fitting. */
    private static final double FIT_MIN_SCALE = 0.5;
    /** Whether fitGuiScaleToWindow changed guiScale (used to restore it on close). */
    private boolean guiScaleOverridden;

    // Geometry for the progress tab.
    private static final int PROGRESS_ROW_H = 12;
    private static final int PROGRESS_MAX_ROWS = 8;
    private static final int PROGRESS_BODY_H = 140;
    private static final int PROGRESS_BAR_ROW_H = 15;
    private static final int PROGRESS_MAX_BAR_ROWS = 4;
    /** Activity-log row and header heights. */
    private static final int PROGRESS_LOG_ROW_H = 10;
    private static final int PROGRESS_LOG_HEADER_H = 12;
    // Geometry for the display tab.
    private static final int DISPLAY_SLIDER_Y_REL = 20;
    private static final int SHIELD_GUARD_GAP_ABOVE = 10;
    private static final int SHIELD_GUARD_LABEL_TO_SLIDER = 11;

    public CompanionManagerScreen() {
        super(Component.translatable("gui.aicompanion.manager.title"));
    }

    /**
     * Lowers the GUI scale when the manager does not fit the window at the configured scale. The scale is restored
     * when the screen closes.
     */
    private void fitGuiScaleToWindow() {
        if (minecraft == null) {
            return;
        }
        com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
        double preferred = window.calculateScale(
                minecraft.options.guiScale().get(), minecraft.isEnforceUnicode());
        double fit = preferred;
        // Steps down one integer scale at a time. Example: a 1920x1080 window at scale 4 gives 270
        // px of height, below 340. Scale 3 gives 640x360, which fits.
        while (fit > 1 && !fitsAtScale(window, fit)) {
            fit -= 1;
        }
        // Example: a 300x300 window does not fit even at scale 1. min(300/272, 300/340) gives
        // 0.88, which is kept between FIT_MIN_SCALE and 1.
        if (!fitsAtScale(window, fit)) {
            // Even scale 1 is too large for the window: use a fractional scale.
            fit = Math.max(FIT_MIN_SCALE,
                    Math.min(1, Math.min(window.getWidth() / (double) FIT_MIN_WIDTH,
                            window.getHeight() / (double) FIT_MIN_HEIGHT)));
        }
        if (fit != window.getGuiScale()) {
            window.setGuiScale(fit);
        }
        // Compared with the preferred scale, not the previous one, so removed restores the scale
        // only when this screen changed it.
        guiScaleOverridden = fit != preferred;
        // Update the screen size for the new scale.
        width = window.getGuiScaledWidth();
        height = window.getGuiScaledHeight();
    }

    private static boolean fitsAtScale(com.mojang.blaze3d.platform.Window window, double scale) {
        // The window size in real pixels divided by the scale is the GUI size, which must be at
        // least 272x340.
        return window.getWidth() / scale >= FIT_MIN_WIDTH
                && window.getHeight() / scale >= FIT_MIN_HEIGHT;
    }

    @Override
    public void removed() {
        // Restores by recomputing the scale from the current options rather than from a saved
        // value.
        if (guiScaleOverridden && minecraft != null) {
            com.mojang.blaze3d.platform.Window window = minecraft.getWindow();
            window.setGuiScale(window.calculateScale(
                    minecraft.options.guiScale().get(), minecraft.isEnforceUnicode()));
            guiScaleOverridden = false;
        }
        super.removed();
    }

    /** Draws word-wrapped text centered on the given point. */
    private void drawWrappedCentered(GuiGraphics graphics, Component text, int centerX, int centerY, int maxWidth, int color) {
        // A minimum wrap width of 20 keeps font.split from getting a zero or negative width on
        // very narrow panes.
        List<FormattedCharSequence> lines = font.split(text, Math.max(20, maxWidth));
        int lineHeight = font.lineHeight + 1;
        // Starts half the block height above the center, e.g. three 10 px lines start 15 px above
        // centerY.
        int y = centerY - (lines.size() * lineHeight) / 2;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, centerX - font.width(line) / 2, y, color, true);
            y += lineHeight;
        }
    }

    /**
     * Draws word-wrapped text from the top-left corner and returns the height used.
     */
    private int drawWrapped(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(20, maxWidth));
        int lineHeight = font.lineHeight + 1;
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, x, y, color, true);
            y += lineHeight;
        }
        // Callers place the lines that follow using the returned height.
        return lines.size() * lineHeight;
    }

    @Override
    protected void init() {
        // Must run before any layout, since it can change width and height.
        fitGuiScaleToWindow();

        panelLeft = (this.width - panelWidth) / 2;

        lastSeenVersion = -1; // Rebuild when first data arrives after open.
        // The first request goes out at once instead of waiting for the cooldown.
        PacketDistributor.sendToServer(new CompanionListRequestPayload());
        refreshCooldown = REFRESH_INTERVAL_TICKS;

        rebuildManagerWidgets();
    }

    @Override
    public void tick() {
        // The cache version changes whenever new list data arrives. init sets lastSeenVersion to
        // -1 so the first data is taken.
        if (lastSeenVersion != CompanionListClientCache.getVersion()) {
            lastSeenVersion = CompanionListClientCache.getVersion();
            List<CompanionListResponsePayload.Summary> updated = CompanionListClientCache.getCompanions();
            // A different count changes the left-column layout, so the widgets must be rebuilt.
            boolean structureChanged = updated.size() != companions.size();
            // Comparisons are by index: the selected slot of the old list against the same slot of
            // the new list.
            if (!structureChanged && selectedIndex >= 0 && selectedIndex < updated.size()
                    && selectedIndex < companions.size()
                    && updated.get(selectedIndex).tracked() != companions.get(selectedIndex).tracked()) {
                structureChanged = true; // Rebuild when the selected entity loads or unloads.
            }
            // After a change of role, teleport follow, combat range or skin the selected row stays the same, but the
            // button labels and markers must follow the new state, and in the progress tab the clear-all button must
            // follow the log header when progress rows come or go, so rebuild widgets.
            if (!structureChanged && selectedIndex >= 0 && selectedIndex < updated.size()
                    && selectedIndex < companions.size()
                    && (!Objects.equals(updated.get(selectedIndex).roleName(), companions.get(selectedIndex).roleName())
                    || updated.get(selectedIndex).teleportFollowEnabled() != companions.get(selectedIndex).teleportFollowEnabled()
                    || !Objects.equals(updated.get(selectedIndex).combatRangeName(), companions.get(selectedIndex).combatRangeName())
                    || !Objects.equals(updated.get(selectedIndex).skinId(), companions.get(selectedIndex).skinId())
                    || activeTab == Tab.PROGRESS
                            && progressBarCount(updated.get(selectedIndex)) != progressBarCount(companions.get(selectedIndex)))) {
                structureChanged = true;
            }
            // Replaced even when nothing is rebuilt, so render shows current HP, position and
            // progress without recreating widgets.
            companions = updated;
            // Drop the pending shield-guard value once the server reports it.
            if (pendingShieldRatioId != null) {
                for (CompanionListResponsePayload.Summary s : updated) {
                    // Cleared only when the server value, rounded to a percent, equals the one the
                    // slider sent (e.g. 0.35 gives 35). Until then the slider keeps showing the
                    // pending percent.
                    if (s.id().equals(pendingShieldRatioId)
                            && Math.round(s.shieldGuardRatio() * 100f) == pendingShieldRatioPercent) {
                        pendingShieldRatioId = null;
                        pendingShieldRatioPercent = -1;
                        break;
                    }
                }
            }
            // If the list shrank below the selection, the selection is dropped and the right pane
            // returns to the prompt.
            if (selectedIndex >= companions.size()) {
                selectedIndex = -1;
                structureChanged = true;
            }
            if (structureChanged) {
                rebuildManagerWidgets();
            }
        }
        // Fuel edits arrive through ClientFuelListCache, which is polled only while the smelt tab
        // is open.
        if (activeTab == Tab.SMELT && lastSeenFuelVersion != ClientFuelListCache.getVersion()) {
            lastSeenFuelVersion = ClientFuelListCache.getVersion();
            rebuildManagerWidgets();
        }
        // A list request is sent every 20 ticks, about once per second, in addition to the
        // requests sent right after edits.
        refreshCooldown--;
        if (refreshCooldown <= 0) {
            refreshCooldown = REFRESH_INTERVAL_TICKS;
            PacketDistributor.sendToServer(new CompanionListRequestPayload());
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void rebuildManagerWidgets() {
        // clearWidgets drops every widget, so each field that holds a widget or a widget position
        // is reset. The build methods set only those their tab uses, and handlers test for null or
        // -1.
        this.clearWidgets();
        targetBlockBox = null;
        miningCountBox = null;
        itemSearchBox = null;
        itemSearchCountBox = null;
        fuelAddBox = null;
        suggestions = List.of();
        lastSuggestQuery = null;
        suggestSource = SuggestField.NONE;
        suggestionsTop = -1;
        pendingMiningListTop = -1;
        pendingItemListTop = -1;
        workModeLayout = null;
        skinListLeft = -1;
        skinListTop = -1;
        skinListWidth = -1;
        skinListBottom = -1;

        // The height is fitted before any widget is placed, because every Y depends on panelTop,
        // and panelTop depends on panelHeight.
        CompanionListResponsePayload.Summary selectedForHeight = (selectedIndex >= 0 && selectedIndex < companions.size())
                ? companions.get(selectedIndex) : null;
        CompanionRole selectedRole = selectedForHeight != null ? CompanionRole.byName(selectedForHeight.roleName()) : null;
        boolean workTabDisabled = selectedRole == CompanionRole.COMBAT;
        boolean selectedTracked = selectedForHeight != null && selectedForHeight.tracked();

        // Fit height to content after clearing widgets. Basic tab height changes with companion count.
        panelHeight = switch (activeTab) {
            // An unloaded selection shows no controls, so only the list and the spawn button
            // count.
            case BASIC -> computeBasicPanelHeight(selectedTracked ? selectedForHeight : null);
            case WORK_MODE -> (selectedForHeight != null && !workTabDisabled && selectedTracked)
                    ? computeWorkModePanelHeight(selectedForHeight)
                    : computeBasicPanelHeight(null);
            case SKIN -> (selectedForHeight != null && selectedTracked)
                    ? computeSkinPanelHeight() : computeBasicPanelHeight(null);
            case SMELT -> computeSmeltPanelHeight();
            case DISPLAY -> computeDisplayPanelHeight();
            case PROGRESS -> computeProgressPanelHeight();
        };
        // Only the progress tab widens, to at most 440 px, leaving 16 px of screen margin.
        // Example: a 300 px wide screen gives min(440, 284) = 284.
        panelWidth = activeTab == Tab.PROGRESS
                ? Math.max(BASE_PANEL_WIDTH, Math.min(PROGRESS_PANEL_MAX_WIDTH, this.width - TAB_MARGIN * 8))
                : BASE_PANEL_WIDTH;
        panelLeft = (this.width - panelWidth) / 2;
        // Center the panel together with the tab strip above it.
        int totalHeight = panelHeight + TAB_HEIGHT + TAB_MARGIN;
        // Example: screen height 400 and panelHeight 310 give totalHeight 332, the tab strip at 34
        // and panelTop 56.
        panelTop = (this.height - totalHeight) / 2 + TAB_HEIGHT + TAB_MARGIN;

        // Shared tab strip above the panel.
        int tabStride = 44;
        // 44 px stride and 42 px tabs. Six tabs would need 264 px.
        int tabWidth = tabStride - TAB_MARGIN;
        int tabY = panelTop - TAB_HEIGHT - TAB_MARGIN;
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.basic"),
                b -> setTab(Tab.BASIC))
                .bounds(panelLeft, tabY, tabWidth, TAB_HEIGHT)
                .build());
        Button workTabButton = Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.work_mode"),
                b -> setTab(Tab.WORK_MODE))
                .bounds(panelLeft + tabStride, tabY, tabWidth, TAB_HEIGHT)
                .build();
        // The work tab is disabled for combat-role companions.
        workTabButton.active = !workTabDisabled;
        this.addRenderableWidget(workTabButton);
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.skin"),
                b -> setTab(Tab.SKIN))
                .bounds(panelLeft + tabStride * 2, tabY, tabWidth, TAB_HEIGHT)
                .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.smelt"),
                b -> setTab(Tab.SMELT))
                .bounds(panelLeft + tabStride * 3, tabY, tabWidth, TAB_HEIGHT)
                .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.display"),
                b -> setTab(Tab.DISPLAY))
                .bounds(panelLeft + tabStride * 4, tabY, tabWidth, TAB_HEIGHT)
                .build());
        // The last tab is cut to 260 - 220 = 40 px so the strip ends at BASE_PANEL_WIDTH, even
        // when the progress panel is wider.
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.tab.progress"),
                b -> setTab(Tab.PROGRESS))
                .bounds(panelLeft + tabStride * 5, tabY, BASE_PANEL_WIDTH - tabStride * 5, TAB_HEIGHT)
                .build());

        // Companion list column stretches by count, but the work tab reserves room for the stop button below it.
        int companionColumnTop = panelTop + 6;
        boolean workClusterShown = activeTab == Tab.WORK_MODE && selectedForHeight != null && !workTabDisabled;
        // The work tab reserves 8 + 18 = 26 px below the list for the stop button.
        int reservedBottom = workClusterShown ? LEFT_CLUSTER_GAP + LEFT_CLUSTER_HEIGHT : 0;
        // 12 is the 6 px top and bottom margins. Example: panelHeight 310 on the work tab leaves
        // 310 - 12 - 26 = 272.
        int companionColumnHeight = panelHeight - 12 - reservedBottom;

        // One button per companion.
        int companionCount = companions.size();
        if (companionCount > 0) {
            // Rows shrink to fit the column once there are many companions. Example: 298 px and 20
            // companions give 14 px slots and 12 px buttons.
            int slotHeight = Math.min(COMPANION_LIST_MAX_ROW_HEIGHT, companionColumnHeight / companionCount);
            this.companionListSlotHeight = slotHeight;
            // The button is 2 px shorter than its slot, at most 18 px and never below 1 px.
            int buttonHeight = Math.max(1, Math.min(ROW_HEIGHT - 4, slotHeight - 2));
            for (int i = 0; i < companionCount; i++) {
                final int index = i;
                CompanionListResponsePayload.Summary summary = companions.get(i);
                String label = summary.displayName().isEmpty() ? "?" : summary.displayName();
                // Centers the button vertically in its slot.
                int rowY = companionColumnTop + i * slotHeight + (slotHeight - buttonHeight) / 2;
                this.addRenderableWidget(Button.builder(
                        Component.literal(shorten(label, 14)),
                        b -> setSelected(index))
                        .bounds(panelLeft + 6, rowY, LIST_WIDTH - 12, buttonHeight)
                        .build());
            }
        }

        // Basic-tab spawn button at the bottom of the left column, like disband on the right.
        if (activeTab == Tab.BASIC) {
            int addBtnY = panelTop + panelHeight - (ROW_HEIGHT - 4) - 6;
            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.aicompanion.manager.basic.add"),
                    b -> {
                        PacketDistributor.sendToServer(new SpawnCompanionPayload());
                        // Asks for a fresh list at once so the new companion appears before the
                        // next periodic refresh.
                        PacketDistributor.sendToServer(new CompanionListRequestPayload());
                    })
                    .bounds(panelLeft + 6, addBtnY, LIST_WIDTH - 12, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.basic.add_tooltip")))
                    .build());
        }

        // These tabs do not use the per-companion widgets below and handle a missing selection
        // themselves.
        if (activeTab == Tab.SMELT) {
            buildFuelListWidgets();
            return;
        }

        if (activeTab == Tab.DISPLAY) {
            buildDisplayWidgets();
            return;
        }

        if (activeTab == Tab.PROGRESS) {
            buildProgressWidgets();
            return;
        }

        // The remaining tabs need a valid selection. Without one, only the tabs, the list and the
        // spawn button exist.
        if (selectedIndex < 0 || selectedIndex >= companions.size()) {
            return;
        }
        CompanionListResponsePayload.Summary selected = companions.get(selectedIndex);
        int actionX = panelLeft + LIST_WIDTH + 10;
        int actionWidth = rightPaneWidth();

        CompanionRole role = CompanionRole.byName(selected.roleName());
        // Combat-role companions get no work widgets; render shows the disabled notice instead.
        if (activeTab == Tab.WORK_MODE) {
            if (role != CompanionRole.COMBAT && selected.tracked()) {
                buildWorkModeWidgets(selected, actionX, actionWidth);
            }
            return;
        }

        if (activeTab == Tab.SKIN) {
            if (selected.tracked()) {
                buildSkinWidgets(selected, actionX, actionWidth);
            }
            return;
        }

        if (selected.tracked()) {
            CommandIntent[] basicActions = basicActionsFor(role);
            // Set before buildCombatRangeWidgets and buildRoleWidgets, which place their rows from
            // it. Render also reads it through basicRoleSectionTop.
            basicActionRows = basicActions.length;
            for (int i = 0; i < basicActions.length; i++) {
                CommandIntent intent = basicActions[i];
                this.addRenderableWidget(Button.builder(
                        actionLabel(intent),
                        b -> sendCommand(selected.id(), intent))
                        .bounds(actionX, panelTop + 6 + i * ROW_HEIGHT, actionWidth, ROW_HEIGHT - 4)
                        .tooltip(net.minecraft.client.gui.components.Tooltip.create(actionTooltip(intent)))
                        .build());
            }
            // Teleport-follow toggle directly below the commands.
            this.addRenderableWidget(Button.builder(
                    teleportFollowToggleLabel(selected.teleportFollowEnabled()),
                    b -> sendCommand(selected.id(), CommandIntent.TOGGLE_TELEPORT_FOLLOW))
                    .bounds(actionX, panelTop + 6 + basicActions.length * ROW_HEIGHT, actionWidth, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.basic.tooltip.teleport_follow")))
                    .build());
            // Both rows are placed from basicActionRows, set above.
            buildCombatRangeWidgets(selected, actionX, actionWidth);
            buildRoleWidgets(selected, actionX, actionWidth);
        } else {
            // Zero rows for an unloaded companion, which gets only the notice, the info lines and
            // the disband button.
            basicActionRows = 0;
        }
        // The disband button is shown for unloaded companions too.
        buildDeleteButton(selected, actionX, actionWidth);
    }

    /** Disband button fixed at the action-area bottom. */
    private void buildDeleteButton(CompanionListResponsePayload.Summary selected, int actionX, int actionWidth) {
        // Confirmation is keyed by companion id. setTab and setSelected both clear it, so changing
        // the tab or selection drops an armed disband.
        boolean confirming = selected.id().equals(pendingDeleteConfirmId);
        Component label = confirming
                ? Component.translatable("gui.aicompanion.manager.basic.disband_confirm").withStyle(ChatFormatting.RED)
                : Component.translatable("gui.aicompanion.manager.basic.disband");
        // Same Y formula as the spawn button in the left column, so both sit on the panel's bottom
        // row.
        int y = panelTop + panelHeight - (ROW_HEIGHT - 4) - 6;
        this.addRenderableWidget(Button.builder(label, b -> {
            // Checked again at click time, because the label reflects the state when the widgets
            // were built.
            if (selected.id().equals(pendingDeleteConfirmId)) {
                sendCommand(selected.id(), CommandIntent.DISBAND);
                pendingDeleteConfirmId = null;
                // The selection is cleared at once, without waiting for the list refresh to drop
                // the companion.
                selectedIndex = -1;
                rebuildManagerWidgets();
            } else {
                pendingDeleteConfirmId = selected.id();
                rebuildManagerWidgets(); // Change label to confirmation state.
            }
        })
                .bounds(actionX, y, actionWidth, ROW_HEIGHT - 4)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.aicompanion.manager.basic.disband_tooltip")))
                .build());
    }

    /** Two-button melee/ranged preference row in the basic tab. */
    private void buildCombatRangeWidgets(CompanionListResponsePayload.Summary selected, int actionX, int actionWidth) {
        // One row below the teleport-follow toggle, which itself sits at row basicActionRows.
        int top = panelTop + 6 + (basicActionRows + 1) * ROW_HEIGHT;
        CombatRangeMode current = CombatRangeMode.byName(selected.combatRangeName());
        CombatRangeMode[] modes = {CombatRangeMode.MELEE, CombatRangeMode.RANGED};
        CommandIntent[] intents = {CommandIntent.SET_RANGE_MELEE, CommandIntent.SET_RANGE_RANGED};
        // Example: actionWidth 120 gives two 58 px buttons with a 4 px gap.
        int btnW = (actionWidth - 4) / 2;
        for (int i = 0; i < modes.length; i++) {
            CommandIntent intent = intents[i];
            String prefix = modes[i] == current ? "▶ " : "";
            this.addRenderableWidget(Button.builder(
                    Component.literal(prefix).append(Component.translatable(modes[i].translationKey())),
                    b -> sendCommand(selected.id(), intent))
                    .bounds(actionX + i * (btnW + 4), top, btnW, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.combat_range.tooltip")))
                    .build());
        }
    }

    /**
     * Role picker: one role-colored button per role (3 in a row). Clicking sends the matching SET_ROLE_* intent; the
     * current role is marked with ▶.
     */
    private void buildRoleWidgets(CompanionListResponsePayload.Summary selected, int actionX, int actionWidth) {
        int roleTop = basicRoleSectionTop();
        CompanionRole currentRole = CompanionRole.byName(selected.roleName());
        // Example: actionWidth 120 gives 37 px buttons. Three of them plus two 4 px gaps take 119
        // px.
        int roleBtnW = (actionWidth - 8) / 3;
        for (int i = 0; i < ROLE_ORDER.length; i++) {
            CompanionRole role = ROLE_ORDER[i];
            // ROLE_ORDER and ROLE_INTENTS are index-aligned, so reordering one requires reordering
            // the other.
            CommandIntent intent = ROLE_INTENTS[i];
            String prefix = role == currentRole ? "▶ " : "";
            this.addRenderableWidget(Button.builder(
                    Component.literal(prefix).append(Component.translatable(role.translationKey())
                            .withStyle(style -> style.withColor(role.textColorRgb()))),
                    b -> sendCommand(selected.id(), intent))
                    .bounds(actionX + i * (roleBtnW + 4), roleTop, roleBtnW, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.role.tooltip")))
                    .build());
        }
    }

    /**
     * Top Y of the basic-tab role section, below the command, teleport-follow and melee/ranged rows. Shared by build
     * and render.
     */
    private int basicRoleSectionTop() {
        // Skips the command rows, the teleport-follow row and the melee/ranged row, which is
        // (basicActionRows + 2) rows, plus 4 px. Example with 6 commands: panelTop + 6 + 176 + 4 =
        // panelTop + 186. basicActionRows must be set before this is called.
        return panelTop + 6 + (basicActionRows + 2) * ROW_HEIGHT + 4;
    }

    private static Component teleportFollowToggleLabel(boolean enabled) {
        return Component.translatable(enabled
                ? "gui.aicompanion.manager.basic.teleport_follow_on"
                : "gui.aicompanion.manager.basic.teleport_follow_off");
    }

    /**
     * Work-mode tab: non-BASE roles get mining and item-search inputs; BASE gets the base-work toggle and the organize
     * button. Row positions are kept in workModeLayout and shared with renderWorkModeStatus.
     */
    private void buildWorkModeWidgets(CompanionListResponsePayload.Summary selected, int actionX, int actionWidth) {
        UUID targetId = selected.id();
        boolean itemSearch = selected.workStatus().active()
                && WorkMode.ITEM_SEARCH.name().equals(selected.workStatus().modeLabel());
        // computeIfAbsent returns the list held in the static map. Edits through these fields
        // therefore also update the map and outlast closing and reopening the screen.
        pendingMiningTargets = PENDING_MINING_BY_COMPANION.computeIfAbsent(targetId, id -> new ArrayList<>());
        pendingItemTargets = PENDING_ITEM_BY_COMPANION.computeIfAbsent(targetId, id -> new ArrayList<>());

        // Skip syncing from the server once after a local edit, so stale server values do not overwrite it.
        boolean skipServerSync = this.pendingListsEditedLocally;
        // The flag is cleared here, so only the first rebuild after a local add or remove keeps
        // the local lists. Any later rebuild while mining or item search is active reloads them
        // from the server entries. computeWorkModePanelHeight reads the flag earlier in the same
        // rebuild, before it is cleared.
        this.pendingListsEditedLocally = false;

        CompanionRole role = CompanionRole.byName(selected.roleName());
        boolean showFieldWork = role != CompanionRole.BASE;

        if (showFieldWork) {
            int miningTop = panelTop + 6;
            targetBlockBox = new EditBox(this.font, actionX, miningTop, actionWidth, 14,
                    Component.translatable("gui.aicompanion.manager.work_mode.target_hint"));
            targetBlockBox.setMaxLength(64);
            targetBlockBox.setHint(Component.translatable("gui.aicompanion.manager.work_mode.target_hint"));
            targetBlockBox.setTooltip(net.minecraft.client.gui.components.Tooltip
                    .create(Component.translatable("gui.aicompanion.manager.work_mode.target_placeholder")));
            this.addRenderableWidget(targetBlockBox);

            miningCountBox = new EditBox(this.font, actionX, miningTop + 16, actionWidth, 14,
                    Component.translatable("gui.aicompanion.manager.work_mode.mining.count_placeholder"));
            // Nine characters keep any run of digits within int range, so Integer.parseInt cannot
            // overflow on digit input.
            miningCountBox.setMaxLength(9);
            miningCountBox.setHint(Component.translatable("gui.aicompanion.manager.work_mode.mining.count_placeholder"));
            miningCountBox.setValue(String.valueOf(DEFAULT_TARGET_COUNT));
            miningCountBox.setTooltip(net.minecraft.client.gui.components.Tooltip
                    .create(Component.translatable("gui.aicompanion.manager.work_mode.mining.count_tooltip")));
            this.addRenderableWidget(miningCountBox);

            boolean mining = selected.workStatus().active()
                    && WorkMode.MINING.name().equals(selected.workStatus().modeLabel());
            // Sync pending mining list from server value only while mining is active and no client-local edits exist.
            if (mining && !skipServerSync) {
                // The local list is replaced by the server entries. Labels that do not parse as
                // ids are dropped.
                pendingMiningTargets.clear();
                for (CompanionListResponsePayload.ItemEntry entry : selected.workStatus().entries()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.label());
                    if (id != null) {
                        pendingMiningTargets.add(new PendingMiningEntry(id, entry.count()));
                    }
                }
            }
            // While syncing, the row count comes from the server entries rather than the rebuilt
            // local list. clampRows keeps the reserved space to five rows at most.
            int miningRows = clampRows(mining && !skipServerSync
                    ? selected.workStatus().entries().size() : pendingMiningTargets.size());
            // Target box at miningTop, count box 16 below it, pending rows from +32 at 10 px each,
            // then 4 px before the start button. Example: 3 rows put the button at miningTop + 66.
            int miningStartY = miningTop + 32 + miningRows * PENDING_LIST_ROW_HEIGHT + 4;

            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.aicompanion.manager.work_mode.mining.start"),
                    b -> startMining(targetId))
                    .bounds(actionX, miningStartY, actionWidth, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.work_mode.mining.start_tooltip")))
                    .build());

            // The item-search block starts one 18 px button plus a 10 px gap below the mining
            // start button, e.g. miningStartY 66 gives 94.
            int itemSearchTop = miningStartY + ROW_HEIGHT - 4 + PENDING_LIST_ROW_HEIGHT;
            itemSearchBox = new EditBox(this.font, actionX, itemSearchTop, actionWidth, 14,
                    Component.translatable("gui.aicompanion.manager.work_mode.item_search.hint"));
            itemSearchBox.setMaxLength(64);
            itemSearchBox.setHint(Component.translatable("gui.aicompanion.manager.work_mode.item_search.hint"));
            itemSearchBox.setTooltip(net.minecraft.client.gui.components.Tooltip
                    .create(Component.translatable("gui.aicompanion.manager.work_mode.item_search.target_placeholder")));
            this.addRenderableWidget(itemSearchBox);

            itemSearchCountBox = new EditBox(this.font, actionX, itemSearchTop + 16, actionWidth, 14,
                    Component.translatable("gui.aicompanion.manager.work_mode.item_search.count_placeholder"));
            itemSearchCountBox.setMaxLength(9);
            itemSearchCountBox.setHint(Component.translatable("gui.aicompanion.manager.work_mode.item_search.count_placeholder"));
            itemSearchCountBox.setValue(String.valueOf(DEFAULT_TARGET_COUNT));
            itemSearchCountBox.setTooltip(net.minecraft.client.gui.components.Tooltip
                    .create(Component.translatable("gui.aicompanion.manager.work_mode.item_search.count_tooltip")));
            this.addRenderableWidget(itemSearchCountBox);

            // Sync pending item-search list from server value only while item search is active and no client-local
            // edits exist.
            if (itemSearch && !skipServerSync) {
                pendingItemTargets.clear();
                for (CompanionListResponsePayload.ItemEntry entry : selected.workStatus().entries()) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.label());
                    if (id != null) {
                        pendingItemTargets.add(new PendingItemEntry(id, entry.count()));
                    }
                }
            }
            int itemRows = clampRows(itemSearch && !skipServerSync
                    ? selected.workStatus().entries().size() : pendingItemTargets.size());
            int itemSearchStartY = itemSearchTop + 32 + itemRows * PENDING_LIST_ROW_HEIGHT + 4;

            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.aicompanion.manager.work_mode.item_search.start"),
                    b -> startItemSearch(targetId))
                    .bounds(actionX, itemSearchStartY, actionWidth, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.work_mode.item_search.start_tooltip")))
                    .build());

            // 14 px below the item-search start button. renderWorkModeStatus draws from this Y
            // through workModeLayout.
            int statusY = itemSearchStartY + ROW_HEIGHT - 4 + 14;
            this.workModeLayout = new WorkModeLayout(miningTop, miningStartY, itemSearchTop, itemSearchStartY, statusY);
        } else {
            // BASE: base work toggle plus one-shot organize start.
            int baseWorkTop = panelTop + 6;
            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.aicompanion.manager.work_mode.base_work.toggle"),
                    b -> sendCommand(targetId, CommandIntent.TOGGLE_BASE_WORK))
                    .bounds(actionX, baseWorkTop, actionWidth, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.work_mode.base_work.tooltip")))
                    .build());
            this.addRenderableWidget(Button.builder(
                    Component.translatable("gui.aicompanion.manager.work_mode.organize.start"),
                    b -> sendCommand(targetId, CommandIntent.START_ORGANIZE))
                    .bounds(actionX, baseWorkTop + ROW_HEIGHT - 4 + 4, actionWidth, ROW_HEIGHT - 4)
                    .tooltip(net.minecraft.client.gui.components.Tooltip
                            .create(Component.translatable("gui.aicompanion.manager.work_mode.organize.tooltip")))
                    .build());
        }

        // Stop button in the left column, below the companion list.
        int clusterX = panelLeft + 6;
        int clusterWidth = LIST_WIDTH - 12;
        int companionColumnTop = panelTop + 6;
        // Uses the slot height computed earlier in this rebuild, so the stop button sits right
        // under the last companion row even when rows are squeezed below ROW_HEIGHT.
        int clusterTop = companionColumnTop + companions.size() * companionListSlotHeight + 8;
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.work_mode.stop"),
                b -> sendCommand(targetId, CommandIntent.STOP_WORK_MODE))
                .bounds(clusterX, clusterTop, clusterWidth, ROW_HEIGHT - 6)
                .tooltip(net.minecraft.client.gui.components.Tooltip
                        .create(Component.translatable("gui.aicompanion.manager.work_mode.stop_tooltip")))
                .build());
    }

    /** Clamps a pending-list row count to 0..MAX_ITEM_TARGETS. */
    private static int clampRows(int count) {
        return Math.max(0, Math.min(MAX_ITEM_TARGETS, count));
    }

    /**
     * Basic-tab panel height fitted to the companion list and, when a loaded companion is selected, its controls and
     * info lines.
     */
    private int computeBasicPanelHeight(@Nullable CompanionListResponsePayload.Summary selected) {
        // Counts a full ROW_HEIGHT per companion even though the build may squeeze rows, so this
        // is an upper bound for the list.
        int companionListBottom = 6 + companions.size() * ROW_HEIGHT;
        int contentBottom = companionListBottom;
        // Room for the add button below the list.
        contentBottom = Math.max(contentBottom, companionListBottom + (ROW_HEIGHT - 4) + 10);
        if (selected != null) {
            int actionRows = basicActionsFor(CompanionRole.byName(selected.roleName())).length;
            // Computed from the role rather than basicActionRows, because the height is fitted
            // before the basic widgets set that field. 4 commands give 6 + 6 * 22 + 4 = 142.
            int roleSectionTopRel = 6 + (actionRows + 2) * ROW_HEIGHT + 4;
            // Role section, then the name/HP/dimension/position lines.
            int infoBottom = roleSectionTopRel + ROLE_SECTION_HEIGHT + 36 + 10;
            contentBottom = Math.max(contentBottom, infoBottom);
            // With 6 commands the total reaches 280 + 26 + 8 = 314, which is capped to
            // PANEL_HEIGHT 310.
            contentBottom += LEFT_CLUSTER_GAP + LEFT_CLUSTER_HEIGHT;
        }
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, contentBottom + 8));
    }

    /** Fits work-tab panelHeight to the pending list rows and the dynamic status row count. */
    private int computeWorkModePanelHeight(CompanionListResponsePayload.Summary selected) {
        // BASE: two buttons on the right, stop button below the list on the left.
        if (CompanionRole.byName(selected.roleName()) == CompanionRole.BASE) {
            // Two 18 px buttons 4 px apart starting at 6 give 6 + 18 + 4 + 18 = 46, plus an 8 px
            // margin.
            int rightBottomBase = 54;
            int leftBottomBase = 6 + companions.size() * ROW_HEIGHT + LEFT_CLUSTER_GAP + LEFT_CLUSTER_HEIGHT + 8;
            return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, Math.max(leftBottomBase, rightBottomBase)));
        }
        // Keep enough height by each selected companion's current list state.
        List<PendingMiningEntry> miningTargets = PENDING_MINING_BY_COMPANION.computeIfAbsent(selected.id(), id -> new ArrayList<>());
        List<PendingItemEntry> itemTargets = PENDING_ITEM_BY_COMPANION.computeIfAbsent(selected.id(), id -> new ArrayList<>());
        boolean mining = selected.workStatus().active()
                && WorkMode.MINING.name().equals(selected.workStatus().modeLabel());
        boolean itemSearch = selected.workStatus().active()
                && WorkMode.ITEM_SEARCH.name().equals(selected.workStatus().modeLabel());
        // Use server counts only while no client-local edits exist.
        boolean useServerCounts = !this.pendingListsEditedLocally;
        // The row counts must match buildWorkModeWidgets. The flag is still set at this point
        // because the height is computed before the widgets are built in the same rebuild.
        int miningRows = clampRows(mining && useServerCounts ? selected.workStatus().entries().size() : miningTargets.size());
        int itemRows = clampRows(itemSearch && useServerCounts ? selected.workStatus().entries().size() : itemTargets.size());
        int miningTop = 6;
        int miningStartY = miningTop + 32 + miningRows * PENDING_LIST_ROW_HEIGHT + 4;
        // Same layout as buildWorkModeWidgets.
        int itemSearchTop = miningStartY + ROW_HEIGHT - 4 + PENDING_LIST_ROW_HEIGHT;
        int itemSearchStartY = itemSearchTop + 32 + itemRows * PENDING_LIST_ROW_HEIGHT + 4;
        int rightBottom = itemSearchStartY + ROW_HEIGHT - 4 + 8;
        int statusY = itemSearchStartY + ROW_HEIGHT - 4 + 14;
        int statusExtraLines;
        if (mining) {
            // Mining with no entries still draws the target hint line, so one line is reserved for
            // it.
            statusExtraLines = Math.max(1, selected.workStatus().entries().size());
        } else if (itemSearch) {
            statusExtraLines = selected.workStatus().entries().size();
        } else {
            statusExtraLines = 0;
        }
        // Mirrors renderWorkModeStatus: the status line is at statusY, the first entry 12 below it
        // and later entries 10 apart. Example: mining with 2 entries and statusY 158 gives 158 +
        // 10 + 12 + 10 = 190.
        int statusBottom = statusY + 10 + (statusExtraLines > 0 ? 12 + (statusExtraLines - 1) * 10 : 0);
        // Worked case with 2 mining rows and no item rows: miningStartY 62, itemSearchTop 90,
        // itemSearchStartY 126, statusY 158. The right column then needs max(152, 190 + 14) = 204.
        rightBottom = Math.max(rightBottom, statusBottom + 14);
        // Left column is stretched by list and fixed stop-cluster bottom.
        int leftBottom = 6 + companions.size() * ROW_HEIGHT + LEFT_CLUSTER_GAP + LEFT_CLUSTER_HEIGHT + 8;
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, Math.max(leftBottom, rightBottom)));
    }

    /**
     * Skin-tab panel height: preset buttons, up to MAX_CUSTOM_SKIN_BUTTONS custom skin rows and the two bottom
     * buttons.
     */
    private int computeSkinPanelHeight() {
        int customSkinCount = CompanionSkinManager.listCustomSkins().size();
        int visibleRows = Math.min(customSkinCount, MAX_CUSTOM_SKIN_BUTTONS);
        // Heading (Y=4..14) and two rows of preset buttons (Y=16..54); the custom list starts below them.
        final int listTopRel = 16 + 4 * 10 + 6;
        // Must match buildSkinWidgets: a 12 px heading, custom rows 18 px apart, or a 10 px empty
        // message. Example: 5 custom skins give 62 + 12 + 90 = 164.
        int rowsBottomRel = customSkinCount == 0
                ? listTopRel + 12 + 10
                : listTopRel + 12 + visibleRows * (ROW_HEIGHT - 4);
        int bottomRowHeight = ROW_HEIGHT - 4;
        // Adds an 8 px gap and two 18 px buttons with 4 px between them, e.g. 164 becomes 212,
        // then the 8 px margin makes 220.
        int contentBottomRel = rowsBottomRel + 8 + bottomRowHeight * 2 + 4;
        int height = contentBottomRel + 8;
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, height));
    }

    /** Smelt-tab minimum height with at least one row for the empty-list message. */
    private int computeSmeltPanelHeight() {
        // Title, add row, up to MAX_FUEL_ENTRIES rows and bottom margin.
        int rows = Math.min(MAX_FUEL_ENTRIES, Math.max(1, ClientFuelListCache.getFuels().size()));
        // Example: 5 fuels give 44 + 90 + 8 = 142, raised to MIN_PANEL_HEIGHT 150. 14 fuels give
        // 304.
        int content = 44 + rows * 18 + 8;
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, content));
    }

    /** Display-tab height: slider, reset, and optional shield-guard slider. */
    private int computeDisplayPanelHeight() {
        // Slider at 20, 20 px tall, a 6 px gap, then an 18 px reset button, so its bottom is at 64
        // relative to panelTop.
        int resetBottomRel = DISPLAY_SLIDER_Y_REL + 20 + 6 + 18;
        int content = resetBottomRel + 8;
        if (selectedTrackedSummary() != null) {
            int labelRel = resetBottomRel + SHIELD_GUARD_GAP_ABOVE;
            int sliderRel = labelRel + SHIELD_GUARD_LABEL_TO_SLIDER;
            // With the shield slider the label is at 74, the slider at 85 and the content ends at
            // 113. Both cases stay under MIN_PANEL_HEIGHT, so the display tab is 150 high.
            content = sliderRel + 20 + 8;
        }
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, content));
    }

    /** Rows in the progress overview: max 8 companions; an empty companion list still takes 1 line. */
    private int progressRows() {
        return Math.max(1, Math.min(PROGRESS_MAX_ROWS, companions.size()));
    }

    /** progress-tab overview block bottom Y (same relative position drawn by renderProgressTab). */
    private int progressOverviewBottom() {
        return panelTop + 6 + PROGRESS_ROW_H + progressRows() * PROGRESS_ROW_H;
    }

    /** Detail block top Y in the progress tab, below the overview. */
    private int progressBodyTop() {
        return progressOverviewBottom() + 8;
    }

    /** progress-tab height: fits overview and detail block plus margins. */
    private int computeProgressPanelHeight() {
        // Example: 8 companions give 6 + 12 + 96 + 8 + 140 + 6 = 268, and one companion gives 184.
        int content = 6 + PROGRESS_ROW_H + progressRows() * PROGRESS_ROW_H + 8
                + PROGRESS_BODY_H + 6;
        return Math.max(MIN_PANEL_HEIGHT, Math.min(PANEL_HEIGHT, content));
    }

    /** Number of target/crafting rows shown in the detail block: active work target plus optional crafting row. */
    private static int progressBarCount(CompanionListResponsePayload.Summary summary) {
        CompanionListResponsePayload.WorkStatus ws = summary.workStatus();
        boolean mining = ws.active() && WorkMode.MINING.name().equals(ws.modeLabel());
        boolean itemSearch = ws.active() && WorkMode.ITEM_SEARCH.name().equals(ws.modeLabel());
        // A crafting row counts only with a non-empty label and a positive requested count, the
        // same test renderWorkProgressBars uses.
        int n = (!summary.craftLabel().isEmpty() && summary.craftRequested() > 0) ? 1 : 0;
        if (mining || itemSearch) {
            n += ws.entries().size();
        }
        // Capped at PROGRESS_MAX_BAR_ROWS, the number of rows renderWorkProgressBars can fit.
        return Math.min(PROGRESS_MAX_BAR_ROWS, n);
    }

    /** Height of the bar block above the activity log; one text line when there are no bars. */
    private static int progressUpperHeight(CompanionListResponsePayload.Summary summary) {
        int bars = progressBarCount(summary);
        // Example: no bars give 4 + 12 = 16, and three bars give 4 + 45 = 49.
        return 4 + (bars == 0 ? PROGRESS_ROW_H : bars * PROGRESS_BAR_ROW_H);
    }

    /** Y of the activity-log header. */
    private int progressLogHeaderY(CompanionListResponsePayload.Summary summary) {
        // Moves with the bar count, and the clear-all button is placed from this Y. This is why
        // tick rebuilds the progress tab when progressBarCount changes.
        return progressBodyTop() + progressUpperHeight(summary) + 2;
    }

    /** Clear-all button for the activity log in the progress tab. */
    private void buildProgressWidgets() {
        if (selectedIndex < 0 || selectedIndex >= companions.size()) {
            return;
        }
        CompanionListResponsePayload.Summary sel = companions.get(selectedIndex);
        int paneX = panelLeft + LIST_WIDTH + 10;
        int paneW = rightPaneWidth();
        int btnW = 64;
        UUID targetId = sel.id();
        this.addRenderableWidget(Button.builder(Component.translatable("gui.aicompanion.manager.progress.log_clear_all"),
                b -> {
                    // -1 is sent where mouseClicked sends a single entry id from logRowIds. The
                    // list request that follows shows the cleared log without waiting for the
                    // periodic refresh.
                    PacketDistributor.sendToServer(new com.garnetec.aicompanion.network.EditActivityLogPayload(targetId, -1));
                    PacketDistributor.sendToServer(new CompanionListRequestPayload());
                })
                .bounds(paneX + paneW - btnW, progressLogHeaderY(sel) - 1, btnW, PROGRESS_LOG_HEADER_H)
                .build());
    }

    /**
     * Progress tab: an overview row per companion on top, the selected companion's progress bars and activity log
     * below.
     */
    private void renderProgressTab(GuiGraphics graphics) {
        int paneX = panelLeft + LIST_WIDTH + 10;
        int paneW = rightPaneWidth();
        if (companions.isEmpty()) {
            graphics.drawCenteredString(font,
                    Component.translatable("gui.aicompanion.manager.empty"),
                    paneX + paneW / 2, panelTop + panelHeight / 2 - 4, 0xFFAAAAAA);
            return;
        }

        // Overview: column header, then one row per companion.
        int colName = paneX;
        // Columns start at 34%, 54% and 84% of the pane. Example: paneW 300 puts role at +102,
        // state at +162 and HP at +252.
        int colRole = paneX + paneW * 34 / 100;
        int colState = paneX + paneW * 54 / 100;
        int colHp = paneX + paneW * 84 / 100;
        int headerY = panelTop + 6 + 2;
        int headerColor = 0xFF8F8F8F;
        graphics.drawString(font, Component.translatable("gui.aicompanion.manager.progress.col.name"), colName, headerY, headerColor, true);
        graphics.drawString(font, Component.translatable("gui.aicompanion.manager.progress.col.role"), colRole, headerY, headerColor, true);
        graphics.drawString(font, Component.translatable("gui.aicompanion.manager.progress.col.state"), colState, headerY, headerColor, true);
        graphics.drawString(font, "HP", colHp, headerY, headerColor, true);

        // At most eight rows are drawn. The rest appear only in the count on the following line.
        int shown = Math.min(companions.size(), PROGRESS_MAX_ROWS);
        for (int i = 0; i < shown; i++) {
            CompanionListResponsePayload.Summary summary = companions.get(i);
            int rowTop = panelTop + 6 + PROGRESS_ROW_H + i * PROGRESS_ROW_H;
            if (i == selectedIndex) {
                graphics.fill(paneX - 3, rowTop, paneX + paneW + 3, rowTop + PROGRESS_ROW_H, 0x40FFFFFF);
            }
            int textY = rowTop + 2;
            String name = summary.displayName().isEmpty() ? "?" : summary.displayName();
            graphics.drawString(font, truncateToWidth(name, colRole - colName - 4), colName, textY, 0xFFFFFFFF, true);
            CompanionRole role = CompanionRole.byName(summary.roleName());
            graphics.drawString(font, truncateToWidth(Component.translatable(role.translationKey()).getString(), colState - colRole - 4),
                    colRole, textY, 0xFF000000 | role.textColorRgb(), true);
            graphics.drawString(font, truncateToWidth(progressStateLabel(summary), colHp - colState - 4),
                    colState, textY, 0xFFCFCFCF, true);
            graphics.drawString(font, Math.round(summary.health()) + "/" + Math.round(summary.maxHealth()),
                    colHp, textY, 0xFFCFCFCF, true);
        }
        if (companions.size() > shown) {
            // Count of companions not shown in the overview.
            int moreY = panelTop + 6 + PROGRESS_ROW_H + shown * PROGRESS_ROW_H;
            graphics.drawString(font,
                    Component.translatable("gui.aicompanion.manager.progress.more", companions.size() - shown),
                    paneX, moreY + 2, 0xFF8F8F8F, true);
        }

        // Detail block below the overview.
        int bodyTop = progressBodyTop();
        if (selectedIndex < 0 || selectedIndex >= companions.size()) {
            graphics.drawCenteredString(font,
                    Component.translatable("gui.aicompanion.manager.select_prompt"),
                    paneX + paneW / 2, bodyTop + PROGRESS_BODY_H / 2 - 4, 0xFFAAAAAA);
            return;
        }
        graphics.fill(paneX - 3, bodyTop, paneX + paneW + 3, bodyTop + PROGRESS_BODY_H, 0x30000000);
        CompanionListResponsePayload.Summary sel = companions.get(selectedIndex);
        // Progress bars for work and crafting; a single status line when there are none.
        if (!renderWorkProgressBars(graphics, sel, paneX, paneW, bodyTop)) {
            // Unloaded companions and negative display states get the no-target line.
            Component current = sel.tracked() && sel.displayState() >= 0
                    ? Component.translatable("gui.aicompanion.manager.progress.current_work",
                            progressStateComponent(sel))
                    : Component.translatable("gui.aicompanion.manager.progress.no_target");
            graphics.drawString(font, truncateToWidth(current.getString(), paneW),
                    paneX, bodyTop + PROGRESS_BAR_ROW_H / 3, 0xFFAAAAAA, true);
        }
        renderActivityLog(graphics, sel, paneX, paneW, bodyTop);
    }

    /**
     * Renders the activity log below the progress bars. It scrolls with the mouse wheel; activity kinds come from
     * {@link ActivityLog.Kind}.
     */
    private void renderActivityLog(GuiGraphics graphics, CompanionListResponsePayload.Summary summary,
            int paneX, int paneW, int bodyTop) {
        int headerY = progressLogHeaderY(summary);
        graphics.fill(paneX - 3, headerY - 2, paneX + paneW + 3, headerY - 1, 0x40FFFFFF);
        // 未ロードのコンパニオンはログの最終更新からの経過時間を見出しに添える。
        Component title = Component.translatable("gui.aicompanion.manager.progress.log_title");
        if (!summary.tracked()) {
            title = title.copy().append(" ")
                    .append(Component.translatable("gui.aicompanion.manager.progress.log_updated",
                            formatAgo(summary.logUpdatedAgeSeconds())));
        }
        // 68 px are left free for the 64 px clear-all button at the right end of the header.
        graphics.drawString(font, truncateToWidth(title.getString(), paneW - 68),
                paneX, headerY + 2, 0xFFBFBFBF, true);
        int listTop = headerY + PROGRESS_LOG_HEADER_H + 2;
        int listBottom = bodyTop + PROGRESS_BODY_H - 2;
        List<CompanionListResponsePayload.LogEntry> log = summary.activityLog();
        // Example with no bars: the header is at bodyTop + 18 and the list runs from bodyTop + 32
        // to bodyTop + 138, which fits 10 rows.
        int visible = Math.max(1, (listBottom - listTop) / PROGRESS_LOG_ROW_H);
        int maxScroll = Math.max(0, log.size() - visible);
        // mouseScrolled limits the offset only from below. The upper bound is applied here, once
        // the log size is known.
        logScroll = Math.max(0, Math.min(maxScroll, logScroll));
        logListTop = listTop;
        logListBottom = listBottom;
        logVisibleRows = visible;
        if (log.isEmpty()) {
            logRowIds = List.of();
            graphics.drawString(font, Component.translatable("gui.aicompanion.manager.progress.log_empty"),
                    paneX, listTop + 2, 0xFF8F8F8F, true);
            return;
        }

        // The end takes a × column so each row can be removed individually.
        int timeW = paneW * 22 / 100;
        int xW = 10;
        List<Integer> ids = new ArrayList<>();
        int y = listTop;
        // ids collects entry ids in drawn order, so screen row r maps to logRowIds.get(r) in
        // mouseClicked.
        for (int i = logScroll; i < log.size() && i < logScroll + visible; i++) {
            CompanionListResponsePayload.LogEntry entry = log.get(i);
            ids.add(entry.id());
            graphics.drawString(font, truncateToWidth(formatAgo(entry.ageSeconds()), timeW - 4),
                    paneX, y, 0xFF8F8F8F, true);
            graphics.drawString(font, truncateToWidth(logEntryText(entry), paneW - timeW - xW - 2),
                    paneX + timeW, y, 0xFFE0E0E0, true);
            // Remove marker; clicks are handled in mouseClicked.
            graphics.drawString(font, "×", paneX + paneW - xW + 2, y, 0xFFCC6666, true);
            y += PROGRESS_LOG_ROW_H;
        }
        logRowIds = ids;
        if (log.size() > visible) {
            // Scrolling indicator: thumb height reflects visible rows / total rows.
            int trackH = listBottom - listTop;
            // Example: 25 entries, 10 visible and a 106 px track give a 42 px thumb. At the last
            // offset, 15, the thumb sits 64 px below listTop.
            int thumbH = Math.max(6, trackH * visible / log.size());
            int thumbY = listTop + (trackH - thumbH) * logScroll / Math.max(1, maxScroll);
            graphics.fill(paneX + paneW + 1, thumbY, paneX + paneW + 3, thumbY + thumbH, 0x80FFFFFF);
        }
    }

    /** Formats an age in seconds as a localized seconds or minutes string. */
    private static String formatAgo(int sec) {
        // Minutes use integer division: 59 shows as seconds, 125 as 2 minutes.
        return sec < 60 ? Component.translatable("gui.aicompanion.manager.progress.log_sec", sec).getString()
                : Component.translatable("gui.aicompanion.manager.progress.log_min", sec / 60).getString();
    }

    /**
     * Converts an activity-log entry to display text according to the current language setting. Activity keys live
     * in {@link ActivityLog.Kind}, and item/block/mob names resolve from registries into localized short phrases.
     */
    private static String logEntryText(CompanionListResponsePayload.LogEntry entry) {
        ActivityLog.Kind kind = ActivityLog.Kind.byOrdinal(entry.kind());
        ResourceLocation id = ResourceLocation.tryParse(entry.label());
        // A label that is not a valid id is shown as is. Kills resolve entity types, the mining
        // kinds resolve blocks and all other kinds resolve items.
        String name = id == null ? entry.label() : switch (kind) {
            case KILL -> net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getOptional(id)
                    .map(t -> t.getDescription().getString()).orElse(id.toString());
            case MINED, MINE_DONE -> blockDisplayName(id);
            case ORGANIZED -> ""; // Count-only.
            default -> itemDisplayName(id);
        };
        // The key is built from the kind name, so each ActivityLog.Kind constant needs a matching
        // progress.log.<kind> translation that takes a name and a count.
        return Component.translatable(
                "gui.aicompanion.manager.progress.log." + kind.name().toLowerCase(java.util.Locale.ROOT),
                name, entry.count()).getString();
    }

    /** Draws one progress row as text plus bar pair (reused by work and crafting). */
    private void drawProgressRow(GuiGraphics graphics, int paneX, int paneW, int y,
            String name, int current, int target) {
        // goal is at least 1, so the fill division never divides by zero. Negative progress draws
        // as 0.
        int goal = Math.max(1, target);
        int cur = Math.max(0, current);
        boolean done = cur >= goal;
        // Progress past the target is capped: 80 of 64 shows 64/64 and a full bar.
        String numText = Math.min(cur, goal) + "/" + goal;
        int numW = font.width(numText);
        int nameW = paneW * 35 / 100;
        graphics.drawString(font, truncateToWidth(name, nameW),
                paneX, y + 1, 0xFFCFCFCF, true);
        int barX = paneX + nameW + 4;
        // The bar takes what remains after the 35% name column, the number text and 12 px of gaps,
        // and is never narrower than 10 px.
        int barW = Math.max(10, paneW - nameW - numW - 12);
        graphics.fill(barX, y + 1, barX + barW, y + 9, 0xFF303030);
        // Multiplied as a long before dividing, so large counts cannot overflow int. Example: barW
        // 150 with 30 of 64 fills 70 px.
        int fillW = (int) ((long) barW * Math.min(cur, goal) / goal);
        graphics.fill(barX, y + 1, barX + fillW, y + 9, done ? 0xFF55CC55 : 0xFFD0A030);
        graphics.drawString(font, numText, paneX + paneW - numW,
                y + 1, done ? 0xFF55FF55 : 0xFFFFFFFF, true);
    }

    /**
     * Draws the crafting and work-target progress bars of the detail pane. Returns false when there are none so the
     * caller can show a status line instead.
     */
    private boolean renderWorkProgressBars(GuiGraphics graphics, CompanionListResponsePayload.Summary summary,
            int paneX, int paneW, int bodyTop) {
        CompanionListResponsePayload.WorkStatus ws = summary.workStatus();
        boolean mining = ws.active() && WorkMode.MINING.name().equals(ws.modeLabel());
        boolean itemSearch = ws.active() && WorkMode.ITEM_SEARCH.name().equals(ws.modeLabel());
        boolean crafting = !summary.craftLabel().isEmpty() && summary.craftRequested() > 0;
        boolean hasEntries = (mining || itemSearch) && !ws.entries().isEmpty();
        if (!hasEntries && !crafting) {
            return false;
        }
        int rowH = PROGRESS_BAR_ROW_H;
        int y = bodyTop + 4;
        // Same four-row limit as progressBarCount. A crafting row uses one of the four.
        int maxY = bodyTop + 4 + PROGRESS_MAX_BAR_ROWS * rowH;
        // Crafting row first.
        if (crafting) {
            drawProgressRow(graphics, paneX, paneW, y,
                    Component.translatable("gui.aicompanion.manager.progress.craft_prefix",
                            summary.craftLabel()).getString(),
                    summary.craftProduced(), summary.craftRequested());
            y += rowH;
        }
        if (!hasEntries) {
            return true;
        }
        for (CompanionListResponsePayload.ItemEntry entry : ws.entries()) {
            // Entries past the limit are skipped, not wrapped.
            if (y + rowH > maxY) {
                break;
            }
            ResourceLocation id = ResourceLocation.tryParse(entry.label());
            String name = id == null ? entry.label() : (mining ? blockDisplayName(id) : itemDisplayName(id));
            drawProgressRow(graphics, paneX, paneW, y, name, entry.current(), entry.count());
            y += rowH;
        }
        return true;
    }

    /** Localized state for the progress row; unloaded companions get the "unloaded" label. */
    private static Component progressStateComponent(CompanionListResponsePayload.Summary summary) {
        // A negative displayState has no state label and is shown like an unloaded companion.
        if (summary.tracked() && summary.displayState() >= 0) {
            return com.garnetec.aicompanion.client.CompanionStateVisuals.label(
                    com.garnetec.aicompanion.entity.CompanionDisplayState.byOrdinal(summary.displayState()));
        }
        return Component.translatable("gui.aicompanion.manager.progress.state_unloaded");
    }

    /** String form used by the progress-row state column. */
    private static String progressStateLabel(CompanionListResponsePayload.Summary summary) {
        return progressStateComponent(summary).getString();
    }

    /** Width of the right pane. */
    private int rightPaneWidth() {
        return panelWidth - LIST_WIDTH - 20;
    }

    /** Selected companion if it is loaded, otherwise null. */
    @Nullable
    private CompanionListResponsePayload.Summary selectedTrackedSummary() {
        if (selectedIndex < 0 || selectedIndex >= companions.size()) {
            return null;
        }
        CompanionListResponsePayload.Summary s = companions.get(selectedIndex);
        return s.tracked() ? s : null;
    }

    /** Y of the display-tab reset button. */
    private int displayResetButtonY() {
        return panelTop + DISPLAY_SLIDER_Y_REL + 20 + 6;
    }

    /** Shield-guard title top below reset button. Title is drawn directly and the slider below it. */
    private int shieldGuardLabelY() {
        return displayResetButtonY() + (ROW_HEIGHT - 4) + SHIELD_GUARD_GAP_ABOVE;
    }

    /**
     * Initial shield-guard percent: the locally pending value until the server reports it, otherwise the synced
     * ratio.
     */
    private int initialShieldGuardPercent(CompanionListResponsePayload.Summary sel) {
        // The pending percent wins only for the companion it was sent for.
        if (pendingShieldRatioId != null && pendingShieldRatioId.equals(sel.id()) && pendingShieldRatioPercent >= 0) {
            return pendingShieldRatioPercent;
        }
        return Math.round(sel.shieldGuardRatio() * 100f);
    }

    /** Display-tab widgets: HUD scale slider, reset button, and shield-guard slider for loaded targets. */
    private void buildDisplayWidgets() {
        int x = panelLeft + LIST_WIDTH + 10;
        int w = rightPaneWidth();
        int sliderY = panelTop + DISPLAY_SLIDER_Y_REL;
        HudScaleSlider slider = new HudScaleSlider(x, sliderY, w, 20);
        slider.setTooltip(net.minecraft.client.gui.components.Tooltip
                .create(Component.translatable("gui.aicompanion.manager.display.hint")));
        this.addRenderableWidget(slider);
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.display.reset"),
                b -> {
                    HudDisplaySettings.reset();
                    rebuildManagerWidgets(); // Immediately synchronize slider value and message.
                })
                .bounds(x, sliderY + 20 + 6, w, ROW_HEIGHT - 4)
                .build());
        CompanionListResponsePayload.Summary sel = selectedTrackedSummary();
        if (sel != null) {
            int guardSliderY = shieldGuardLabelY() + SHIELD_GUARD_LABEL_TO_SLIDER;
            ShieldGuardSlider guardSlider = new ShieldGuardSlider(sel.id(), x, guardSliderY, w, 20,
                    initialShieldGuardPercent(sel));
            guardSlider.setTooltip(net.minecraft.client.gui.components.Tooltip
                    .create(Component.translatable("gui.aicompanion.manager.settings.shield_guard.tooltip")));
            this.addRenderableWidget(guardSlider);
        }
    }

    /** Display-tab text: title and shield-guard label (widgets are built in buildDisplayWidgets). */
    private void renderDisplayTab(GuiGraphics graphics) {
        int x = panelLeft + LIST_WIDTH + 10;
        graphics.drawString(font, Component.translatable("gui.aicompanion.manager.display.title"),
                x, panelTop + 6, 0xFFFFFFFF, true);
        if (selectedTrackedSummary() != null) {
            graphics.drawString(font,
                    Component.translatable("gui.aicompanion.manager.settings.shield_guard.label"),
                    x, shieldGuardLabelY(), 0xFFC0C0C0, false);
        }
    }

    /** Shield-guard ratio slider, snapped to 5% steps; sends a new value only when the snapped percent changes. */
    private final class ShieldGuardSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final UUID targetId;
        private int lastSentPercent;

        ShieldGuardSlider(UUID targetId, int x, int y, int width, int height, int initialPercent) {
            // The initial percent is clamped to 0..100, then converted to the slider's 0..1 value.
            super(x, y, width, height, Component.empty(),
                    Math.max(0, Math.min(100, initialPercent)) / 100.0);
            this.targetId = targetId;
            // Starts at the current snapped value, so building the slider sends nothing.
            this.lastSentPercent = snappedPercent();
            updateMessage();
        }

        private int snappedPercent() {
            // Rounds to the nearest 5%: value 0.37 gives 7.4 and then 35; 0.38 gives 7.6 and then
            // 40.
            return Math.round((float) (value * 100.0) / 5f) * 5;
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable("gui.aicompanion.manager.settings.shield_guard",
                    snappedPercent()));
        }

        @Override
        protected void applyValue() {
            int percent = snappedPercent();
            // Dragging within one 5% step sends nothing. Only a new step goes to the server.
            if (percent == lastSentPercent) {
                return;
            }
            lastSentPercent = percent;
            // Keep the pending value until the server reports it, so a rebuild does not move the slider back.
            pendingShieldRatioId = targetId;
            pendingShieldRatioPercent = percent;
            PacketDistributor.sendToServer(new SetShieldGuardRatioPayload(targetId, percent));
        }
    }

    /**
     * HUD scale slider: maps 0..1 to a scale of 0.5-2.0 and applies it immediately.
     */
    private final class HudScaleSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        HudScaleSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), toSliderValue(HudDisplaySettings.getScale()));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The label reads the stored scale, so it shows what HudDisplaySettings kept after
            // applyValue.
            int percent = Math.round(HudDisplaySettings.getScale() * 100f);
            this.setMessage(Component.translatable("gui.aicompanion.manager.display.scale", percent));
        }

        @Override
        protected void applyValue() {
            HudDisplaySettings.setScale(currentScale());
        }

        private float currentScale() {
            // The 0..1 slider spans 1.5 above MIN_SCALE. Value 0.5 gives MIN_SCALE + 0.75.
            return (float) (HudDisplaySettings.MIN_SCALE + this.value * 1.5);
        }

        private static double toSliderValue(float scale) {
            // Inverse of currentScale, so the knob opens at the stored scale.
            return (scale - HudDisplaySettings.MIN_SCALE) / 1.5f;
        }
    }

    /** Smelt-tab fuel-list widgets: add field and button, plus a remove button per fuel item. */
    private void buildFuelListWidgets() {
        int x = panelLeft + LIST_WIDTH + 10;
        int w = rightPaneWidth();
        int addRowY = panelTop + 6 + 12;
        fuelAddBox = new EditBox(this.font, x, addRowY, w - 46, 16,
                Component.translatable("gui.aicompanion.manager.smelt.add_hint"));
        fuelAddBox.setHint(Component.translatable("gui.aicompanion.manager.smelt.add_hint"));
        fuelAddBox.setMaxLength(64);
        this.addRenderableWidget(fuelAddBox);
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.smelt.add"),
                b -> submitFuelAdd())
                .bounds(x + w - 42, addRowY, 42, 16)
                .build());

        List<ResourceLocation> ids = ClientFuelListCache.getFuels();
        // Rows start 44 px below panelTop: 6 margin, 12 title, 18 add row and an 8 px gap.
        // computeSmeltPanelHeight and renderFuelList use the same offset.
        int rowY0 = panelTop + 6 + 12 + 18 + 8;
        for (int i = 0; i < ids.size() && i < MAX_FUEL_ENTRIES; i++) {
            // Remove buttons do not rebuild. The rows change when tick sees a new
            // ClientFuelListCache version.
            ResourceLocation id = ids.get(i);
            net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(id).orElse(null);
            String name = it != null ? new ItemStack(it).getHoverName().getString()
                    : id.toString();
            // Each button removes its fuel.
            this.addRenderableWidget(Button.builder(
                    Component.literal("✖ " + truncateToWidth(name, w - 20)),
                    b -> PacketDistributor.sendToServer(new EditFuelListPayload(id, false)))
                    .bounds(x, rowY0 + i * 18, w, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal(id.toString())))
                    .build());
        }
    }

    /** Sends a fuel-add request for the fuel-list EditBox contents. */
    private void submitFuelAdd() {
        if (fuelAddBox == null) {
            return;
        }
        String raw = fuelAddBox.getValue().trim();
        if (raw.isEmpty()) {
            return;
        }
        // Resolve display names to item ids on the client.
        ResourceLocation id = resolveFuelInput(raw);
        if (id == null) {
            return;
        }
        PacketDistributor.sendToServer(new EditFuelListPayload(id, true));
        // The box is cleared only after a send, so unresolved input stays for editing.
        fuelAddBox.setValue("");
    }

    /**
     * Converts fuel-add input into an item id. Accepts namespace:path, bare path, an exact display name, and a unique
     * partial display name. Otherwise returns the parsed id, which may be unregistered or null.
     */
    @Nullable
    private static ResourceLocation resolveFuelInput(String raw) {
        String trimmed = raw.trim();
        // A bare path gets the minecraft namespace, e.g. "coal" becomes minecraft:coal. Text
        // containing a colon is parsed as is.
        String withNamespace = trimmed.contains(":") ? trimmed : "minecraft:" + trimmed;
        ResourceLocation direct = ResourceLocation.tryParse(withNamespace);
        if (direct != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(direct)) {
            return direct;
        }
        // Match display names: an exact match wins, otherwise a single partial match.
        String query = trimmed.toLowerCase(java.util.Locale.ROOT);
        ResourceLocation partialHit = null;
        int partialCount = 0;
        // Scans the whole item registry on each call. An exact display-name match returns at once,
        // in registry order.
        for (ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()) {
            String name = new ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id))
                    .getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
            if (name.equals(query)) {
                return id;
            }
            if (name.contains(query)) {
                partialCount++;
                partialHit = id;
            }
        }
        // A partial match is used only when exactly one item matches. With two or more, the parsed
        // id is returned.
        if (partialCount == 1) {
            return partialHit;
        }
        // This can be an unregistered id, or null when the text is not a valid id; submitFuelAdd
        // sends nothing for null.
        return direct;
    }

    /** Smelt-tab title and empty state. Fuel rows themselves are widgets from build. */
    private void renderFuelList(GuiGraphics graphics) {
        int x = panelLeft + LIST_WIDTH + 10;
        graphics.drawString(font, Component.translatable("gui.aicompanion.manager.smelt.title"),
                x, panelTop + 6, 0xFFFFFFFF, true);
        if (ClientFuelListCache.getFuels().isEmpty()) {
            int rowY0 = panelTop + 6 + 12 + 18 + 8;
            graphics.drawString(font, Component.translatable("gui.aicompanion.manager.smelt.empty"),
                    x, rowY0, 0xFFAAAAAA, true);
        }
    }

    /**
     * Skin tab: four preset skins, the custom skins from the skins folder, and buttons to open and refresh that
     * folder.
     */
    private void buildSkinWidgets(CompanionListResponsePayload.Summary selected, int actionX, int actionWidth) {
        UUID targetId = selected.id();
        String currentSkin = selected.skinId();

        // Four preset skins in two columns.
        this.addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(
                actionX, panelTop + 4, actionWidth, 10,
                Component.translatable("gui.aicompanion.manager.skin.presets"), font));
        // Example: actionWidth 120 gives 57 px buttons, with the second column at +63.
        int presetButtonWidth = (actionWidth - TAB_MARGIN * 3) / 2;
        for (int i = 0; i < 4; i++) {
            // Preset ids run from preset:1 to preset:4. The marker compares them with the
            // companion's skin id.
            int presetIndex = i + 1;
            String skinId = "preset:" + presetIndex;
            int col = i % 2;
            int row = i / 2;
            this.addRenderableWidget(Button.builder(
                    presetLabel(presetIndex, skinId.equals(currentSkin)),
                    b -> setSkin(targetId, skinId))
                    .bounds(actionX + col * (presetButtonWidth + TAB_MARGIN * 3), panelTop + 16
                            + row * (ROW_HEIGHT - 2), presetButtonWidth, ROW_HEIGHT - 4)
                    .build());
        }

        // Custom heading and list. If file count exceeds display limit, scroll while hovering over list.
        int listTop = panelTop + 16 + 2 * (ROW_HEIGHT - 2) + 6;
        // The custom list starts at panelTop + 62, the same 62 as listTopRel in
        // computeSkinPanelHeight.
        List<String> customSkins = CompanionSkinManager.listCustomSkins();
        int totalCustomSkins = customSkins.size();

        int maxOffset = Math.max(0, totalCustomSkins - MAX_CUSTOM_SKIN_BUTTONS);
        // Clamped on every build because the skin count can shrink after a refresh. Example: 12
        // skins allow offsets 0..7.
        skinScrollOffset = Math.max(0, Math.min(skinScrollOffset, maxOffset));

        // Heading: append range and count only when scrolling is needed.
        int visibleCount = Math.min(totalCustomSkins, MAX_CUSTOM_SKIN_BUTTONS);
        String customLabelText = Component.translatable("gui.aicompanion.manager.skin.custom").getString();
        if (totalCustomSkins > MAX_CUSTOM_SKIN_BUTTONS) {
            // Example: 12 skins at offset 3 show "(4-8/12)".
            customLabelText += " (" + (skinScrollOffset + 1) + "-" + (skinScrollOffset + visibleCount) + "/" + totalCustomSkins + ")";
        }
        this.addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(
                actionX, listTop, actionWidth, 10,
                Component.literal(customLabelText), font));

        // The heading takes 12 px. Custom rows follow 18 px apart, while each button is 16 px
        // tall.
        int rowY = listTop + 12;
        skinListLeft = actionX;
        skinListTop = rowY;
        skinListWidth = actionWidth;
        for (int i = 0; i < visibleCount; i++) {
            String fileName = customSkins.get(skinScrollOffset + i);
            // Custom ids are the file name with a custom: prefix.
            String skinId = "custom:" + fileName;
            boolean active = skinId.equals(currentSkin);
            Component label = Component.literal((active ? "* " : "") + shorten(fileName, 16));
            this.addRenderableWidget(Button.builder(label, b -> setSkin(targetId, skinId))
                    .bounds(actionX, rowY, actionWidth, ROW_HEIGHT - 6)
                    .build());
            rowY += ROW_HEIGHT - 4;
        }
        if (totalCustomSkins == 0) {
            this.addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(
                    actionX, rowY, actionWidth, 10,
                    Component.translatable("gui.aicompanion.manager.skin.custom_empty"), font));
            rowY += 10;
        }
        // The wheel area ends after the rows or the empty message, above the folder buttons.
        skinListBottom = rowY;

        // Open-folder and refresh buttons.
        int bottomRowHeight = ROW_HEIGHT - 4;
        int firstBottomY = rowY + 8;
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.skin.open_folder"),
                b -> openSkinsFolder())
                .bounds(actionX, firstBottomY, actionWidth, bottomRowHeight)
                .build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.aicompanion.manager.skin.refresh"),
                b -> {
                    CompanionSkinManager.invalidateCache();
                    // The cache is invalidated first, so the rebuild does not reuse the old list.
                    rebuildManagerWidgets();
                })
                .bounds(actionX, firstBottomY + bottomRowHeight + 4, actionWidth, bottomRowHeight)
                .build());
    }

    private static Component presetLabel(int presetIndex, boolean active) {
        String prefix = active ? "* " : "";
        return Component.literal(prefix + Component.translatable(
                "gui.aicompanion.manager.skin.preset_label", presetIndex).getString());
    }

    private void setSkin(UUID targetId, String skinId) {
        PacketDistributor.sendToServer(new SetCompanionSkinPayload(targetId, skinId));
    }

    private void openSkinsFolder() {
        net.minecraft.Util.getPlatform().openFile(CompanionSkinManager.getSkinsDir().toFile());
    }

    /** Adds the target box's block and count to the pending mining list, keeping focus on the target box. */
    private void addPendingMining() {
        // A full list of five entries ignores further input and leaves the box unchanged.
        if (targetBlockBox == null || pendingMiningTargets.size() >= MAX_ITEM_TARGETS) {
            return;
        }
        String raw = targetBlockBox.getValue().strip();
        if (raw.isEmpty()) {
            return;
        }
        ResourceLocation blockId = ResourceLocation.tryParse(raw);
        // Only ids already in the block registry are accepted. A bare path such as "stone" parses
        // into the minecraft namespace.
        if (blockId == null || !net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(blockId)) {
            return;
        }
        // Empty, invalid or non-positive counts fall back to the default.
        String countRaw = miningCountBox != null ? miningCountBox.getValue().strip() : "";
        int count;
        try {
            // Empty or non-numeric text throws and falls back to 64. Zero and negative counts also
            // become 64.
            count = Integer.parseInt(countRaw);
        } catch (NumberFormatException ignored) {
            count = DEFAULT_TARGET_COUNT;
        }
        if (count < 1) {
            count = DEFAULT_TARGET_COUNT;
        }
        // Adding a block already in the list replaces its count and moves it to the end, so the
        // list never holds duplicates.
        pendingMiningTargets.removeIf(e -> e.blockId().equals(blockId));
        pendingMiningTargets.add(new PendingMiningEntry(blockId, count));
        // The rebuild replaces every EditBox, so focus is read now and moved to the new target box
        // afterwards. The new boxes start empty, with the count back at 64.
        boolean refocus = targetBlockBox.isFocused();
        pendingListsEditedLocally = true;
        rebuildManagerWidgets();
        if (refocus && targetBlockBox != null) {
            this.setFocused(targetBlockBox);
        }
    }

    /** Adds the item-search box's item and count to the pending item-search list, keeping focus on the box. */
    private void addPendingItem() {
        if (itemSearchBox == null || pendingItemTargets.size() >= MAX_ITEM_TARGETS) {
            return;
        }
        String raw = itemSearchBox.getValue().strip();
        if (raw.isEmpty()) {
            return;
        }
        ResourceLocation itemId = ResourceLocation.tryParse(raw);
        if (itemId == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(itemId)) {
            return;
        }
        String countRaw = itemSearchCountBox != null ? itemSearchCountBox.getValue().strip() : "";
        int count;
        try {
            count = Integer.parseInt(countRaw);
        } catch (NumberFormatException ignored) {
            count = DEFAULT_TARGET_COUNT;
        }
        if (count < 1) {
            count = DEFAULT_TARGET_COUNT;
        }
        pendingItemTargets.removeIf(e -> e.itemId().equals(itemId));
        pendingItemTargets.add(new PendingItemEntry(itemId, count));
        boolean refocus = itemSearchBox.isFocused();
        pendingListsEditedLocally = true;
        rebuildManagerWidgets();
        if (refocus && itemSearchBox != null) {
            this.setFocused(itemSearchBox);
        }
    }

    /** Start Mine includes remaining mining-box input and sends the full list. Empty lists are still allowed. */
    private void startMining(UUID targetId) {
        // Text still in the target box is added first, so typing a block and pressing start
        // includes it. An empty list is still sent.
        addPendingMining();
        List<StartMiningWorkPayload.Entry> entries = new ArrayList<>();
        for (PendingMiningEntry entry : pendingMiningTargets) {
            entries.add(new StartMiningWorkPayload.Entry(entry.blockId(), entry.count()));
        }
        PacketDistributor.sendToServer(new StartMiningWorkPayload(targetId, entries));
    }

    /** Adds any remaining input and sends the pending item-search list; does nothing when the list is empty. */
    private void startItemSearch(UUID targetId) {
        addPendingItem();
        // Unlike mining, an empty item list sends nothing.
        if (pendingItemTargets.isEmpty()) {
            return;
        }
        List<StartItemSearchWorkPayload.Entry> entries = new ArrayList<>();
        for (PendingItemEntry entry : pendingItemTargets) {
            entries.add(new StartItemSearchWorkPayload.Entry(entry.itemId(), entry.count()));
        }
        PacketDistributor.sendToServer(new StartItemSearchWorkPayload(targetId, entries));
    }

    /** Display name for item ids in status rows. Fallback uses raw id string when registry lookup fails. */
    private static String itemDisplayName(ResourceLocation id) {
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getOptional(id)
                .map(item -> new ItemStack(item).getHoverName().getString())
                .orElse(id.toString());
    }

    /** Localized block name, or the raw id string when the block is unknown. */
    private static String blockDisplayName(ResourceLocation id) {
        return net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id)
                .map(block -> Component.translatable(block.getDescriptionId()).getString())
                .orElse(id.toString());
    }

    /**
     * Item suggestions for a query of at least 2 characters: items whose id or display name contains it, sorted by
     * display name, at most MAX_SUGGESTIONS. Empty when the query already is a registered item id.
     */
    private static List<SuggestionEntry> suggestItems(String rawQuery) {
        String query = rawQuery.strip().toLowerCase(java.util.Locale.ROOT);
        // Queries shorter than 2 characters after trimming give no suggestions.
        if (query.length() < 2) {
            return List.of();
        }
        // A query that already names a registered item closes the panel. Picking a suggestion
        // writes such an id, so the panel does not reopen.
        ResourceLocation exact = ResourceLocation.tryParse(rawQuery.strip());
        if (exact != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(exact)) {
            return List.of(); // Can be started as-is.
        }
        List<SuggestionEntry> matches = new ArrayList<>();
        for (ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet()) {
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
            String displayName = new ItemStack(item).getHoverName().getString();
            if (id.getPath().contains(query) || id.toString().contains(query)
                    || displayName.toLowerCase(java.util.Locale.ROOT).contains(query)) {
                matches.add(new SuggestionEntry(id, displayName));
            }
        }
        // Sorted by display name, then cut to the first five. subList is a view of matches.
        matches.sort(java.util.Comparator.comparing(SuggestionEntry::displayLabel));
        return matches.size() > MAX_SUGGESTIONS
                ? matches.subList(0, MAX_SUGGESTIONS) : matches;
    }

    /**
     * Block suggestions for the mining target, with the same rules as {@link #suggestItems}.
     */
    private static List<SuggestionEntry> suggestBlocks(String rawQuery) {
        String query = rawQuery.strip().toLowerCase(java.util.Locale.ROOT);
        if (query.length() < 2) {
            return List.of();
        }
        ResourceLocation exact = ResourceLocation.tryParse(rawQuery.strip());
        if (exact != null && net.minecraft.core.registries.BuiltInRegistries.BLOCK.containsKey(exact)) {
            return List.of(); // Already a registered block id.
        }
        List<SuggestionEntry> matches = new ArrayList<>();
        for (ResourceLocation id : net.minecraft.core.registries.BuiltInRegistries.BLOCK.keySet()) {
            net.minecraft.world.level.block.Block block =
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(id);
            String displayName = Component.translatable(
                    block.getDescriptionId()).getString();
            if (id.getPath().contains(query) || id.toString().contains(query)
                    || displayName.toLowerCase(java.util.Locale.ROOT).contains(query)) {
                matches.add(new SuggestionEntry(id, displayName));
            }
        }
        matches.sort(java.util.Comparator.comparing(SuggestionEntry::displayLabel));
        return matches.size() > MAX_SUGGESTIONS
                ? matches.subList(0, MAX_SUGGESTIONS) : matches;
    }

    /** Y for work-mode status. Uses layout values from rebuild while the GUI is open. */
    private int workModeStatusY() {
        // Falls back to panelTop + 6 before any work layout exists.
        return workModeLayout != null ? workModeLayout.statusY() : panelTop + 6;
    }

    private void setTab(Tab tab) {
        activeTab = tab;
        // Any tab change cancels an armed disband.
        pendingDeleteConfirmId = null;
        rebuildManagerWidgets();
    }

    private void setSelected(int index) {
        selectedIndex = index;
        pendingDeleteConfirmId = null;
        rebuildManagerWidgets();
    }

    private void sendCommand(UUID targetId, CommandIntent intent) {
        PacketDistributor.sendToServer(new CompanionManagementCommandPayload(targetId, intent));
    }

    /** Button label: RECALL uses the command key, the other intents use the radial-menu keys. */
    private static Component actionLabel(CommandIntent intent) {
        if (intent == CommandIntent.RECALL) {
            return Component.translatable("aicompanion.command.recall");
        }
        // The key comes from the enum name, e.g. FOLLOW gives aicompanion.radial.follow.
        return Component.translatable("aicompanion.radial." + intent.name().toLowerCase(java.util.Locale.ROOT));
    }
    private static Component actionTooltip(CommandIntent intent) {
        String key = intent == CommandIntent.RECALL ? "recall" : intent.name().toLowerCase(java.util.Locale.ROOT);
        return Component.translatable("gui.aicompanion.manager.basic.tooltip." + key);
    }

    private static String shorten(String text, int maxLength) {
        // The result has maxLength characters including the ellipsis: a 20-character name with
        // limit 14 becomes 13 characters plus "…".
        return text.length() <= maxLength ? text : text.substring(0, maxLength - 1) + "…";
    }

    /** Font-width-aware truncation with an ellipsis. */
    private String truncateToWidth(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Reserves room for the ellipsis. A negative budget becomes 0, leaving only "…".
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics, mouseX, mouseY, partialTick);
        // Panel background first, then the darker left column over it.
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + panelHeight, 0xE0101010);
        graphics.fill(panelLeft, panelTop, panelLeft + LIST_WIDTH, panelTop + panelHeight, 0xE0181818);

        // Suggestions overlay the count EditBox; hide that box while they are open.
        updateSuggestionState();
        EditBox obscuredBySuggestions = null;
        if (!suggestions.isEmpty()) {
            if (suggestSource == SuggestField.ITEM_SEARCH) {
                obscuredBySuggestions = itemSearchCountBox;
            } else if (suggestSource == SuggestField.MINING_TARGET) {
                obscuredBySuggestions = miningCountBox;
            }
        }
        // Hidden only during this frame's widget pass and restored after super.render, so the box
        // stays in the widget list.
        if (obscuredBySuggestions != null) {
            obscuredBySuggestions.visible = false;
        }

        if (activeTab == Tab.SMELT) {
            renderFuelList(graphics);
        } else if (activeTab == Tab.DISPLAY) {
            renderDisplayTab(graphics);
        } else if (activeTab == Tab.PROGRESS) {
            renderProgressTab(graphics);
        } else if (companions.isEmpty()) {
            drawWrappedCentered(graphics, Component.translatable("gui.aicompanion.manager.empty"),
                    panelLeft + LIST_WIDTH + (panelWidth - LIST_WIDTH) / 2, panelTop + panelHeight / 2,
                    panelWidth - LIST_WIDTH - 16, 0xFFAAAAAA);
        } else if (selectedIndex < 0) {
            drawWrappedCentered(graphics, Component.translatable("gui.aicompanion.manager.select_prompt"),
                    panelLeft + LIST_WIDTH + (panelWidth - LIST_WIDTH) / 2, panelTop + panelHeight / 2,
                    panelWidth - LIST_WIDTH - 16, 0xFFAAAAAA);
        } else {
            CompanionListResponsePayload.Summary selected = companions.get(selectedIndex);
            int infoX = panelLeft + LIST_WIDTH + 10;
            if (!selected.tracked()) {
                // noticeHeight places the info lines below however many lines the notice wraps to.
                int noticeHeight = drawWrapped(graphics, Component.translatable("gui.aicompanion.manager.not_tracked"),
                        infoX, panelTop + 10, panelWidth - LIST_WIDTH - 20, 0xFFFFAA55);
                if (activeTab == Tab.BASIC) {
                    int infoY = panelTop + 10 + noticeHeight + 8;
                    int hp = Math.round(selected.health());
                    int maxHp = Math.round(selected.maxHealth());
                    graphics.drawString(font, selected.displayName().isEmpty() ? "?" : selected.displayName(),
                            infoX, infoY, 0xFFFFFF, true);
                    graphics.drawString(font, "HP " + hp + "/" + maxHp, infoX, infoY + 12, 0xFFCFCFCF, true);
                    graphics.drawString(font, dimensionLabel(selected), infoX, infoY + 24, 0xFFCFCFCF, true);
                    graphics.drawString(font,
                            "(" + (int) selected.position().x() + ", " + (int) selected.position().y() + ", " + (int) selected.position().z() + ")",
                            infoX, infoY + 36, 0xFFCFCFCF, true);
                }
            } else if (activeTab == Tab.WORK_MODE) {
                CompanionRole role = CompanionRole.byName(companions.get(selectedIndex).roleName());
                if (role == CompanionRole.COMBAT) {
                    drawWrappedCentered(graphics,
                            Component.translatable("gui.aicompanion.manager.work_mode.combat_role_disabled"),
                            panelLeft + LIST_WIDTH + (panelWidth - LIST_WIDTH) / 2, panelTop + panelHeight / 2,
                            panelWidth - LIST_WIDTH - 16, 0xFFAAAAAA);
                } else if (role != CompanionRole.BASE) {
                    renderWorkModeStatus(graphics);
                }
            } else if (activeTab == Tab.SKIN) {
                // The skin tab consists of widgets only.
            } else {
                // Basic tab: role counts, then name, HP, dimension and position.
                renderBasicRoleInfo(graphics, infoX, rightPaneWidth());
                // The info lines start right under the role section, whose buttons and counts take
                // ROLE_SECTION_HEIGHT.
                int infoY = basicRoleSectionTop() + ROLE_SECTION_HEIGHT;
                int hp = Math.round(selected.health());
                int maxHp = Math.round(selected.maxHealth());
                graphics.drawString(font, selected.displayName().isEmpty() ? "?" : selected.displayName(),
                        infoX, infoY, 0xFFFFFF, true);
                graphics.drawString(font, "HP " + hp + "/" + maxHp, infoX, infoY + 12, 0xFFCFCFCF, true);
                graphics.drawString(font, dimensionLabel(selected), infoX, infoY + 24, 0xFFCFCFCF, true);
                graphics.drawString(font,
                        "(" + (int) selected.position().x() + ", " + (int) selected.position().y() + ", " + (int) selected.position().z() + ")",
                        infoX, infoY + 36, 0xFFCFCFCF, true);
            }
        }

        super.render(graphics, mouseX, mouseY, partialTick);

        // Restore the hidden box and flush EditBox rendering elements from earlier batches.
        if (obscuredBySuggestions != null) {
            obscuredBySuggestions.visible = true;
        }
        // Flushes batched widget drawing so the pending lists drawn next are not covered by
        // EditBox rendering.
        graphics.flush();

        // Pending lists are rendered after widget flush so they stay visible over EditBoxes.
        renderPendingLists(graphics);
        graphics.flush();

        // Suggestions are rendered last and appear above pending lists and widgets.
        renderSuggestions(graphics, mouseX, mouseY);
    }

    /** Basic-tab role section text: per-role companion count and limit. The role buttons are widgets from build. */
    private void renderBasicRoleInfo(GuiGraphics graphics, int actionX, int actionWidth) {
        // Counts every companion in the list by role, whether loaded or not.
        int[] counts = new int[ROLE_ORDER.length];
        for (CompanionListResponsePayload.Summary summary : companions) {
            CompanionRole role = CompanionRole.byName(summary.roleName());
            for (int i = 0; i < ROLE_ORDER.length; i++) {
                if (ROLE_ORDER[i] == role) {
                    counts[i]++;
                }
            }
        }
        // Counts go below the role buttons, one column per role.
        int textY = basicRoleSectionTop() + (ROW_HEIGHT - 4) + 8;
        // Example: actionWidth 120 gives three 40 px columns.
        int colW = actionWidth / ROLE_ORDER.length;
        for (int i = 0; i < ROLE_ORDER.length; i++) {
            int limit = ROLE_ORDER[i].maxCount();
            // At or above the role limit, MAX is drawn on the next line.
            boolean full = counts[i] >= limit;
            // Role initial and count/limit in the role color, with MAX on the next line when full.
            String label = ROLE_ORDER[i].japaneseName().substring(0, 1)
                    + " " + counts[i] + "/" + limit;
            // Adds full alpha to the RGB role color.
            int color = 0xFF000000 | ROLE_ORDER[i].textColorRgb();
            graphics.drawString(this.font, label, actionX + i * colW + 1, textY, color, true);
            if (full) {
                graphics.drawString(this.font, "MAX", actionX + i * colW + 1,
                        textY + this.font.lineHeight + 1, color, true);
            }
        }
    }

    private void renderWorkModeStatus(GuiGraphics graphics) {
        CompanionListResponsePayload.Summary selected = companions.get(selectedIndex);
        int infoX = panelLeft + LIST_WIDTH + 10;
        int infoY = workModeStatusY();
        boolean mining = selected.workStatus().active()
                && WorkMode.MINING.name().equals(selected.workStatus().modeLabel());
        boolean itemSearch = selected.workStatus().active()
                && WorkMode.ITEM_SEARCH.name().equals(selected.workStatus().modeLabel());
        String statusText = Component.translatable(mining
                ? "gui.aicompanion.manager.work_mode.status_mining"
                : itemSearch
                        ? "gui.aicompanion.manager.work_mode.status_item_search"
                        : "gui.aicompanion.manager.work_mode.status_idle").getString();
        graphics.drawString(font, statusText, infoX, infoY, 0xFFCFCFCF, true);
        if (mining) {
            List<CompanionListResponsePayload.ItemEntry> entries = selected.workStatus().entries();
            // Mining with no entries shows the target hint line, which computeWorkModePanelHeight
            // reserves.
            if (entries.isEmpty()) {
                graphics.drawString(font, Component.translatable("gui.aicompanion.manager.work_mode.target_hint").getString(),
                        infoX, infoY + 12, 0xFFCFCFCF, true);
            }
            for (int i = 0; i < entries.size(); i++) {
                CompanionListResponsePayload.ItemEntry entry = entries.get(i);
                ResourceLocation id = ResourceLocation.tryParse(entry.label());
                String label = (id != null ? blockDisplayName(id) : entry.label()) + " x" + entry.count();
                graphics.drawString(font, truncateToWidth(label, rightPaneWidth()),
                        infoX, infoY + 12 + i * 10, 0xFFCFCFCF, true);
            }
        } else if (itemSearch) {
            List<CompanionListResponsePayload.ItemEntry> entries = selected.workStatus().entries();
            for (int i = 0; i < entries.size(); i++) {
                CompanionListResponsePayload.ItemEntry entry = entries.get(i);
                ResourceLocation id = ResourceLocation.tryParse(entry.label());
                String label = (id != null ? itemDisplayName(id) : entry.label()) + " x" + entry.count();
                graphics.drawString(font, truncateToWidth(label, rightPaneWidth()),
                        infoX, infoY + 12 + i * 10, 0xFFCFCFCF, true);
            }
        }
    }

    /**
     * Draws the pending mining and item-search lists below their input boxes, with a remove marker at the end of
     * each row.
     */
    private void renderPendingLists(GuiGraphics graphics) {
        pendingMiningListTop = -1;
        pendingItemListTop = -1;
        // The list tops go back to -1 first, so clicks on other tabs never hit rows from an
        // earlier frame.
        if (activeTab != Tab.WORK_MODE || workModeLayout == null) {
            return;
        }
        int actionX = panelLeft + LIST_WIDTH + 10;
        int actionWidth = rightPaneWidth();

        // Mining list below the target and count boxes.
        int miningListTop = workModeLayout.miningTop() + 32;
        // An empty list leaves its top at -1, so mouseClicked ignores the area.
        if (!pendingMiningTargets.isEmpty()) {
            pendingMiningListTop = miningListTop;
            for (int i = 0; i < pendingMiningTargets.size(); i++) {
                PendingMiningEntry entry = pendingMiningTargets.get(i);
                // 10 px rows starting 32 px below the target box, under the count box.
                int rowY = miningListTop + i * PENDING_LIST_ROW_HEIGHT;
                String label = blockDisplayName(entry.blockId()) + " x" + entry.count();
                // The right 10 px are kept for the × marker, and mouseClicked tests the same
                // column.
                graphics.drawString(font, truncateToWidth(label, actionWidth - PENDING_LIST_ROW_HEIGHT),
                        actionX + PENDING_LIST_ROW_HEIGHT / 5, rowY + 1, 0xFFE0E0E0, false);
                // Remove marker at the row's right edge; clicks are handled in mouseClicked.
                graphics.drawString(font, "×", actionX + actionWidth - PENDING_LIST_ROW_HEIGHT + 2, rowY + 1, 0xFFFF6666, false);
            }
        }

        int itemListTop = workModeLayout.itemSearchTop() + 32;
        if (!pendingItemTargets.isEmpty()) {
            pendingItemListTop = itemListTop;
            for (int i = 0; i < pendingItemTargets.size(); i++) {
                PendingItemEntry entry = pendingItemTargets.get(i);
                int rowY = itemListTop + i * PENDING_LIST_ROW_HEIGHT;
                String label = itemDisplayName(entry.itemId()) + " x" + entry.count();
                graphics.drawString(font, truncateToWidth(label, actionWidth - PENDING_LIST_ROW_HEIGHT),
                        actionX + PENDING_LIST_ROW_HEIGHT / 5, rowY + 1, 0xFFE0E0E0, false);
                graphics.drawString(font, "×", actionX + actionWidth - PENDING_LIST_ROW_HEIGHT + 2, rowY + 1, 0xFFFF6666, false);
            }
        }
    }

    /** Determines suggestion panel state from focused field and recomputes only when query (or owner) changes. */
    private void updateSuggestionState() {
        SuggestField focusedField = SuggestField.NONE;
        EditBox focusedBox = null;
        int overlayTop = -1;
        if (activeTab == Tab.SMELT) {
            if (fuelAddBox != null && fuelAddBox.isFocused()) {
                focusedField = SuggestField.FUEL_ADD;
                focusedBox = fuelAddBox;
                // Just below the 16 px fuel box.
                overlayTop = panelTop + 6 + 12 + 16;
            }
        } else if (activeTab == Tab.WORK_MODE && workModeLayout != null) {
            if (itemSearchBox != null && itemSearchBox.isFocused()) {
                focusedField = SuggestField.ITEM_SEARCH;
                focusedBox = itemSearchBox;
                // The overlay starts where the count box is, 16 px below the input box, which is
                // why render hides the count box while suggestions are open.
                overlayTop = workModeLayout.itemSearchTop() + 16;
            } else if (targetBlockBox != null && targetBlockBox.isFocused()) {
                focusedField = SuggestField.MINING_TARGET;
                focusedBox = targetBlockBox;
                overlayTop = workModeLayout.miningTop() + 16;
            }
        }
        if (focusedField == SuggestField.NONE) {
            suggestSource = SuggestField.NONE;
            suggestions = List.of();
            suggestOverlayTop = -1;
            return;
        }
        String query = focusedBox.getValue();
        // Registry scans run only when the focused field or its text changes, not every frame.
        if (focusedField != suggestSource || !query.equals(lastSuggestQuery)) {
            suggestSource = focusedField;
            lastSuggestQuery = query;
            // Smelt-tab input is item ids just like item-target boxes, while mining target uses blocks.
            suggestions = focusedField == SuggestField.MINING_TARGET ? suggestBlocks(query) : suggestItems(query);
        }
        // Hidden when there are no matches, even while a box stays focused.
        suggestOverlayTop = suggestions.isEmpty() ? -1 : overlayTop;
    }

    /** Draws the suggestion list over the count EditBox, which is hidden while it is open. */
    private void renderSuggestions(GuiGraphics graphics, int mouseX, int mouseY) {
        // Reset every frame. mouseClicked treats the overlay as clickable only while this is set.
        suggestionsTop = -1;
        if (suggestOverlayTop < 0 || suggestions.isEmpty()) {
            return;
        }
        int overlayTop = suggestOverlayTop;
        int actionX = panelLeft + LIST_WIDTH + 10;
        int actionWidth = rightPaneWidth();
        suggestionsTop = overlayTop;
        int height = suggestions.size() * SUGGESTION_ROW_HEIGHT;

        graphics.pose().pushPose();
        // Raised in depth so widgets drawn earlier in the frame do not show through the overlay.
        graphics.pose().translate(0, 0, 400);
        graphics.fill(actionX, overlayTop, actionX + actionWidth, overlayTop + height, 0xFF000000);
        for (int i = 0; i < suggestions.size(); i++) {
            int rowY = overlayTop + i * SUGGESTION_ROW_HEIGHT;
            boolean hovered = mouseX >= actionX && mouseX < actionX + actionWidth
                    && mouseY >= rowY && mouseY < rowY + SUGGESTION_ROW_HEIGHT;
            if (hovered) {
                graphics.fill(actionX, rowY, actionX + actionWidth, rowY + SUGGESTION_ROW_HEIGHT, 0xFF3060A0);
            }
            graphics.drawString(font, truncateToWidth(suggestions.get(i).displayLabel(), actionWidth - TAB_MARGIN * 2),
                    actionX + TAB_MARGIN, rowY + 1, 0xFFFFFFFF, false);
        }
        graphics.pose().popPose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter (main/KP) adds active pending-addition EditBox input.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            // Enter adds from whichever box is focused. With none focused, the default handling
            // runs.
            if (targetBlockBox != null && targetBlockBox.isFocused()) {
                addPendingMining();
                return true;
            }
            if (itemSearchBox != null && itemSearchBox.isFocused()) {
                addPendingItem();
                return true;
            }
            if (fuelAddBox != null && fuelAddBox.isFocused()) {
                submitFuelAdd();
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Progress-tab log remove marker: removes the clicked entry.
        if (activeTab == Tab.PROGRESS && button == 0 && logListTop >= 0
                && selectedIndex >= 0 && selectedIndex < companions.size()) {
            // The log × column is the right 10 px of the pane plus 2 px beyond it.
            int paneRight = panelLeft + LIST_WIDTH + 10 + rightPaneWidth();
            if (mouseX >= paneRight - 10 && mouseX < paneRight + 2
                    && mouseY >= logListTop && mouseY < logListBottom) {
                // The row comes from the Y offset, and logRowIds from the last render maps it to
                // an entry id.
                int row = (int) ((mouseY - logListTop) / PROGRESS_LOG_ROW_H);
                if (row >= 0 && row < logRowIds.size()) {
                    PacketDistributor.sendToServer(new com.garnetec.aicompanion.network.EditActivityLogPayload(
                            companions.get(selectedIndex).id(), logRowIds.get(row)));
                    PacketDistributor.sendToServer(new CompanionListRequestPayload());
                    return true;
                }
            }
        }
        // Suggestion click fills the box; suggestions take precedence over pending-list clicks.
        if (suggestionsTop >= 0 && !suggestions.isEmpty()) {
            // Checked before the pending lists because the overlay can cover them.
            int actionX = panelLeft + LIST_WIDTH + 10;
            int actionWidth = rightPaneWidth();
            int height = suggestions.size() * SUGGESTION_ROW_HEIGHT;
            if (mouseX >= actionX && mouseX < actionX + actionWidth
                    && mouseY >= suggestionsTop && mouseY < suggestionsTop + height) {
                int index = (int) ((mouseY - suggestionsTop) / SUGGESTION_ROW_HEIGHT);
                EditBox targetBox = switch (suggestSource) {
                    case MINING_TARGET -> targetBlockBox;
                    case ITEM_SEARCH -> itemSearchBox;
                    case FUEL_ADD -> fuelAddBox;
                    case NONE -> null;
                };
                if (index >= 0 && index < suggestions.size() && targetBox != null) {
                    // Writes the full id. lastSuggestQuery is set to it so the next frame does not
                    // search again.
                    targetBox.setValue(suggestions.get(index).id().toString());
                    suggestions = List.of();
                    lastSuggestQuery = targetBox.getValue();
                    suggestionsTop = -1;
                    if (suggestSource == SuggestField.FUEL_ADD) {
                        submitFuelAdd(); // A fuel suggestion is added right away.
                    }
                    return true;
                }
            }
        }
        // Pending mining list: the remove marker column deletes the clicked row.
        if (pendingMiningListTop >= 0 && !pendingMiningTargets.isEmpty()) {
            int actionX = panelLeft + LIST_WIDTH + 10;
            int actionWidth = rightPaneWidth();
            int height = pendingMiningTargets.size() * PENDING_LIST_ROW_HEIGHT;
            if (mouseX >= actionX + actionWidth - PENDING_LIST_ROW_HEIGHT && mouseX < actionX + actionWidth
                    && mouseY >= pendingMiningListTop && mouseY < pendingMiningListTop + height) {
                // The row index uses 10 px rows. The removal marks the list as edited, so the next
                // rebuild keeps it instead of the server list.
                int index = (int) ((mouseY - pendingMiningListTop) / PENDING_LIST_ROW_HEIGHT);
                if (index >= 0 && index < pendingMiningTargets.size()) {
                    // Removes from the list shared with the static map, so the edit stays with
                    // this companion.
                    pendingMiningTargets.remove(index);
                    pendingListsEditedLocally = true;
                    rebuildManagerWidgets();
                    return true;
                }
            }
        }
        // Item-search list × uses the same behavior and deletes only the clicked row.
        if (pendingItemListTop >= 0 && !pendingItemTargets.isEmpty()) {
            int actionX = panelLeft + LIST_WIDTH + 10;
            int actionWidth = rightPaneWidth();
            int height = pendingItemTargets.size() * PENDING_LIST_ROW_HEIGHT;
            if (mouseX >= actionX + actionWidth - PENDING_LIST_ROW_HEIGHT && mouseX < actionX + actionWidth
                    && mouseY >= pendingItemListTop && mouseY < pendingItemListTop + height) {
                int index = (int) ((mouseY - pendingItemListTop) / PENDING_LIST_ROW_HEIGHT);
                if (index >= 0 && index < pendingItemTargets.size()) {
                    pendingItemTargets.remove(index);
                    pendingListsEditedLocally = true;
                    rebuildManagerWidgets();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Progress-tab activity-log scrolling: one row per wheel step.
        if (activeTab == Tab.PROGRESS && logListTop >= 0
                && mouseX >= panelLeft + LIST_WIDTH + 10 - 3 && mouseX < panelLeft + panelWidth
                && mouseY >= logListTop && mouseY < logListBottom) {
            // One row per wheel step in either direction. renderActivityLog clamps the upper end.
            logScroll = Math.max(0, logScroll - (int) Math.signum(scrollY));
            return true;
        }

        // Skin-tab custom-list scrolling: one row per wheel step, within the scrollable range.
        if (activeTab != Tab.SKIN || skinListTop < 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Scrolls only while the pointer is over the custom rows.
        if (mouseX < skinListLeft || mouseX >= skinListLeft + skinListWidth
                || mouseY < skinListTop || mouseY >= skinListBottom) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // The count is read again here, so the range follows the current skin list.
        int totalCustomSkins = CompanionSkinManager.listCustomSkins().size();
        int maxOffset = Math.max(0, totalCustomSkins - MAX_CUSTOM_SKIN_BUTTONS);
        int newOffset = Math.max(0, Math.min(maxOffset, skinScrollOffset - (int) Math.signum(scrollY)));
        if (newOffset != skinScrollOffset) {
            skinScrollOffset = newOffset;
            // Rebuilds only when the offset moved, since each button holds a file name.
            rebuildManagerWidgets();
        }
        return true;
    }

    private static String dimensionLabel(CompanionListResponsePayload.Summary summary) {
        // Only the path is compared. Any other path is shown raw.
        return switch (summary.dimension().getPath()) {
            case "overworld" -> Component.translatable("gui.aicompanion.manager.dimension.overworld").getString();
            case "the_nether" -> Component.translatable("gui.aicompanion.manager.dimension.the_nether").getString();
            case "the_end" -> Component.translatable("gui.aicompanion.manager.dimension.the_end").getString();
            default -> summary.dimension().getPath();
        };
    }

}
