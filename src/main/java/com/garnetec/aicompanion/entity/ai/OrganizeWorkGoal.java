/*
 * Runs a companion's chest-organizing job as a tick-driven state machine. It moves items from a
 * chosen source chest into other containers in a rectangular area that already hold the same item,
 * then merges item types spread across several area containers into one chest. SCAN builds the
 * area container list and an item-to-holders table. GO_SOURCE and PICKUP pull sortable items into
 * the mob's inventory. DISTRIBUTE carries each type to its nearest holder, returning or dropping
 * leftovers, and CONSOLIDATE drains donors into a primary chest. All walking and lid handling goes
 * through approachAndOpenChest, whose counters persist between ticks. beginState resets them and
 * sets each stage deadline.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.ai.debug.OrganizeWorkLog;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * BASE の「整理」: 矩形エリア内の元チェストにあるアイテムを、その種類をすでに入れている
 * 他チェストへ配送する (一方向 pull 型)。
 * <p>フェーズ: SCAN(エリア解決→配送先表の作成) → GO_SOURCE → PICKUP(元チェストを吸い込む)
 * → DISTRIBUTE(種類ごとに配送先へ往復) → CONSOLIDATE(分散したアイテムをまとめる)。
 * <p>SCAN 時に (種類 → 既に入れているエリア内チェスト) の表 {@link #receptaclesByItem} を
 * 1 回だけ構築し、DISTRIBUTE はその種類の最寄りから順に向かう。
 * <p>消えたコンテナはそのコンテナのみスキップして継続し、元チェストが消えたときだけ終了する。
 */
public class OrganizeWorkGoal extends Goal {
    /**
     * tick does nothing in DONE; the goal only leaves that state when canContinueToUse turns false
     * and stop/start run again.
     */
    enum OrganizeState { SCAN, GO_SOURCE, PICKUP, DISTRIBUTE, CONSOLIDATE, DONE }

    /**
     * Stage budgets in game ticks; beginState adds the entered stage's value to the current game
     * time. Only GO_SOURCE, DISTRIBUTE and CONSOLIDATE compare against the resulting deadline,
     * because SCAN and PICKUP finish within a single tick.
     */
    private static final int SCAN_BUDGET_TICKS = 60;
    private static final int GO_SOURCE_BUDGET_TICKS = 400;
    private static final int PICKUP_BUDGET_TICKS = 200;
    private static final int DISTRIBUTE_BUDGET_TICKS = 1600;
    private static final int CONSOLIDATE_BUDGET_TICKS = 2400;
    /**
     * 1 チェストへの接近試行の上限 tick。超えたらその {@code BlockPos} を
     * 本実行の到達不能集合 {@link #unreachableThisRun} に追加して次へ進む。
     */
    private static final int PER_TARGET_APPROACH_GIVE_UP_TICKS = 400;
    /** チェストを開けてから READY になるまでの待ち tick。 */
    private static final int LID_OPEN_DELAY_TICKS = 8;
    /**
     * Upper bound on items pulled from the source in one PICKUP call.
     */
    private static final int PICKUP_CAP = 1024;
    /**
     * Per-donor drain bound in CONSOLIDATE, further lowered by the free room left in the primary
     * chest.
     */
    private static final int PER_DONOR_CAP = 512;
    /**
     * At most this many spread item types are queued for merging; the rest are ignored for this
     * run.
     */
    private static final int MAX_CONSOLIDATE_ITEMS = 64;
    /**
     * Speed modifier passed to whichever navigation is used.
     */
    private static final double MOVE_SPEED = 1.0;
    /**
     * Arrival radius in blocks, compared squared (6.25) against the block-to-block squared
     * distance.
     */
    private static final double REACH = 2.5;
    /** エリアの Y 範囲を上下に広げるマージン。 */
    private static final int SCAN_Y_MARGIN = 8;

    /**
     * The companion that owns this goal; inventory, navigation, role and organize settings are all
     * read from it.
     */
    private final CompanionEntity mob;
    /**
     * Current stage, dispatched by tick; only beginState, gotoDone, finish and start change it.
     */
    private OrganizeState state = OrganizeState.SCAN;
    /**
     * Game time at which the current stage's budget runs out.
     */
    private long stageDeadlineGameTime;
    /** 完走時に {@code stop()} で INTERRUPTED を出さないためのガード。 */
    private boolean finished;

    /**
     * Re-read from the mob on every SCAN, so both may be null until the first SCAN tick.
     */
    @Nullable private BlockPos sourcePos;
    @Nullable private RectArea area;
    /** エリア内のコンテナ (source 除外)。 */
    private final List<BlockPos> areaContainers = new ArrayList<>();
    /** 配送先表: アイテム種類 → それを 1 つ以上持つエリアチェスト (距離昇順)。 */
    private final Map<Item, List<BlockPos>> receptaclesByItem = new LinkedHashMap<>();

    // ---- PICKUP/DISTRIBUTE 共有 ----
    private final Set<Item> sortItems = new HashSet<>();
    /**
     * Head element is the type being delivered; it is polled once none is carried or its leftovers
     * have been returned or dropped.
     */
    private final Deque<Item> distributeQueue = new ArrayDeque<>();
    /** DISTRIBUTE で処理中の種類 */
    @Nullable private Item currentDistItem;
    /** 処理中種類の配送先候補 (距離昇順) */
    private final List<BlockPos> currentDestCandidates = new ArrayList<>();
    /** 処理中種類を元チェストへ戻すフェーズ (dest 候補を消化し終えた状態) */
    private boolean returningToSource;

    // ---- CONSOLIDATE ----
    private boolean consolidateScanned;
    /**
     * Spread item types waiting for merging; the head is processed until finishConsItem polls it.
     */
    private final Deque<Item> consolidateQueue = new ArrayDeque<>();
    /**
     * Item whose primary and donors are currently set; a mismatch with the queue head triggers a
     * fresh holder lookup.
     */
    @Nullable private Item currentConsItem;
    /**
     * Chest chosen by pickPrimary to receive all of currentConsItem.
     */
    @Nullable private BlockPos consPrimaryPos;
    /**
     * Other holders of currentConsItem, nearest first; each is removed after being drained, found
     * gone or given up.
     */
    private final List<BlockPos> consDonorList = new ArrayList<>();
    /** 0=primary へ,1=donor からドレイン,2=インベントリ残りを primary へ */
    private int consolidatePhase;

    // ---- チェスト開閉・遷移 ----
    @Nullable private BlockPos targetChest;
    /**
     * Chest whose lid this goal opened. approachAndOpenChest also compares against it to know the
     * lid delay has already started for this target.
     */
    @Nullable private BlockPos openedChestPos;
    /**
     * Remaining ticks before an opened chest counts as READY; counts down only while the mob
     * stands within reach.
     */
    private int lidOpenCooldown;
    /** 接近試行のカウンタ (PER_TARGET_APPROACH_GIVE_UP_TICKS を超えると give-up)。 */
    private int approachTicks;

    /** 本実行内で到達不能と判定したチェスト。{@link #start()} でクリアされる。 */
    private final Set<BlockPos> unreachableThisRun = new HashSet<>();

    // ---- 集計 (1 つのサマリログ用) ----
    private int distributedCount;
    /**
     * Count of items put into primary chests during CONSOLIDATE.
     */
    private int consolidatedCount;
    /**
     * Count of items spawned at the mob's feet because no container took them.
     */
    private int droppedCount;

    /**
     * MOVE and LOOK flags keep other goals that claim those flags from running alongside this one.
     */
    public OrganizeWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // ServerLevel is required because every container access goes through server-side block
        // capabilities.
        return mob.getRole() == CompanionRole.BASE && mob.isOrganizeActive()
                && !mob.isCraftOrderActive() && !mob.isProcurementActive()
                && mob.level() instanceof ServerLevel;
    }

    @Override
    public boolean canContinueToUse() {
        // Re-evaluating canUse each tick means toggling organize off, a role change, a craft order
        // or a procurement job stops the run mid-stage.
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps approachTicks and lidOpenCooldown counting real ticks.
        return true;
    }

    @Override
    public void start() {
        // Every run starts from a blank slate, including unreachableThisRun, so chests given up
        // last time are tried again.
        this.state = OrganizeState.SCAN;
        this.finished = false;
        this.sourcePos = null;
        this.area = null;
        this.areaContainers.clear();
        this.receptaclesByItem.clear();
        this.sortItems.clear();
        this.distributeQueue.clear();
        this.currentDistItem = null;
        this.currentDestCandidates.clear();
        this.returningToSource = false;
        this.consolidateScanned = false;
        this.consolidateQueue.clear();
        this.currentConsItem = null;
        this.consPrimaryPos = null;
        this.consDonorList.clear();
        this.consolidatePhase = 0;
        this.targetChest = null;
        this.openedChestPos = null;
        this.lidOpenCooldown = 0;
        this.approachTicks = 0;
        this.unreachableThisRun.clear();
        this.distributedCount = 0;
        this.consolidatedCount = 0;
        this.droppedCount = 0;
        mob.getNavigation().stop();
        // The 0 fallback only matters off the server; canUse already requires a ServerLevel.
        long gt = mob.level() instanceof ServerLevel sl ? sl.getGameTime() : 0L;
        this.stageDeadlineGameTime = gt + SCAN_BUDGET_TICKS;
        // Logs with the real game time; the SCAN deadline set above is never checked, since
        // tickScan completes in one call.
        OrganizeWorkLog.logStep(gt, mob, "START", "ENTER", "", null);
    }

    @Override
    public void stop() {
        // Lid closing and logging need the server level; the navigation cleanup below runs either
        // way.
        if (mob.level() instanceof ServerLevel sl) {
            closeOpenedChest(sl);
            long gt = sl.getGameTime();
            // finished is set only by gotoDone and finish, so this branch covers runs cut off
            // before reaching an end.
            if (!finished) {
                // organize 状態が残ったまま落とされた場合は preemption として記録し、
                // それ以外 (ロール変更・トグル・craft order) は中断として結果を記録する。
                boolean stillOrganizing = mob.isOrganizeActive()
                        && mob.getRole() == CompanionRole.BASE && !mob.isCraftOrderActive();
                // The check leaves out procurement, so a stop caused by a procurement job is
                // logged as PREEMPTED rather than INTERRUPTED.
                if (stillOrganizing) {
                    OrganizeWorkLog.logStep(gt, mob, state.name(), "PREEMPTED",
                            "goal-preempted", null);
                } else {
                    OrganizeWorkLog.logOutcome(gt, mob, OrganizeWorkLog.Reason.INTERRUPTED,
                            "state=" + state + " role-change-or-toggle-or-craft"
                                    + " moved=" + distributedCount
                                    + " consolidated=" + consolidatedCount);
                }
            }
        }
        // Clears the approach distance handed to the mob and halts any path so nothing keeps
        // walking after the goal ends.
        targetChest = null;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        // All work below touches containers, so nothing happens on a client-side level.
        if (!(mob.level() instanceof ServerLevel sl)) return;
        long gt = sl.getGameTime();
        switch (state) {
            case SCAN -> tickScan(sl, gt);
            case GO_SOURCE -> tickGoSource(sl, gt);
            case PICKUP -> tickPickup(sl, gt);
            case DISTRIBUTE -> tickDistribute(sl, gt);
            case CONSOLIDATE -> tickConsolidate(sl, gt);
            case DONE -> { }
        }
    }

    // ------------------------------------------------------------------
    // SCAN: エリア解決 + 配送先表の作成
    // ------------------------------------------------------------------
    private void tickScan(ServerLevel level, long gt) {
        // Runs start to finish in one tick; on every exit it either ends the run or enters the
        // next stage.
        this.sourcePos = mob.getOrganizeSourceChestPos();
        this.area = mob.getOrganizeArea();
        if (area == null) {
            finish(level, gt, OrganizeWorkLog.Reason.NO_AREA, "area-null");
            return;
        }
        if (sourcePos == null) {
            finish(level, gt, OrganizeWorkLog.Reason.NO_SOURCE_CHEST, "source-null");
            return;
        }
        // Fills areaContainers, excluding the source chest and its double-chest partner, nearest
        // first.
        buildAreaContainers(level);
        if (areaContainers.isEmpty()) {
            finish(level, gt, OrganizeWorkLog.Reason.NO_CONTAINER, "containers=0");
            return;
        }
        // 配送先表: 種類 → それを持つエリアチェスト (距離昇順)。
        receptaclesByItem.clear();
        // Builds the table of item type to every area container holding it. The contains check
        // stops a chest with cobblestone in slots 0 and 3 from being listed twice.
        for (BlockPos pos : areaContainers) {
            IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (h == null) continue;
            for (int slot = 0; slot < h.getSlots(); slot++) {
                ItemStack s = h.getStackInSlot(slot);
                if (!s.isEmpty()) {
                    List<BlockPos> list = receptaclesByItem.computeIfAbsent(s.getItem(),
                            k -> new ArrayList<>());
                    if (!list.contains(pos)) list.add(pos);
                }
            }
        }
        // Each holder list is ordered by distance from the mob's position at scan time.
        for (List<BlockPos> list : receptaclesByItem.values()) sortByDistance(list);
        // 仕分け対象種類 = source チェスト or インベントリに居て、かつ配送先表に
        // 登録されている種類 (= 元チェスト以外のチェストも入れている)。
        sortItems.clear();
        // A source with no item capability ends the run, because nothing could be picked up or
        // returned.
        IItemHandler src = level.getCapability(Capabilities.ItemHandler.BLOCK, sourcePos, null);
        if (src == null) {
            finish(level, gt, OrganizeWorkLog.Reason.NO_SOURCE_CHEST, "source-gone");
            return;
        }
        // Only types some area container already holds are sortable. Example: the source holds
        // dirt and iron, and only chest B holds iron, so sortItems = {iron} and the dirt stays
        // put.
        for (int slot = 0; slot < src.getSlots(); slot++) {
            ItemStack s = src.getStackInSlot(slot);
            if (!s.isEmpty() && receptaclesByItem.containsKey(s.getItem())) sortItems.add(s.getItem());
        }
        // Items the mob already carries also count, so they get delivered along with the source's
        // items.
        SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && receptaclesByItem.containsKey(s.getItem())) sortItems.add(s.getItem());
        }
        OrganizeWorkLog.logStep(gt, mob, "SCAN", "AREA_RESOLVED",
                "containers=" + areaContainers.size() + " sortItems=" + sortItems.size()
                        + " src=" + sourcePos.toShortString(), null);
        // With nothing to deliver, the source trip is skipped and only merging runs.
        if (sortItems.isEmpty()) {
            // 仕分け対象なし → 配送はスキップし、分散アイテムの統合だけ行う。
            beginState(OrganizeState.CONSOLIDATE, gt);
        } else {
            beginState(OrganizeState.GO_SOURCE, gt);
        }
    }

    // ------------------------------------------------------------------
    // GO_SOURCE: 元チェストへ移動 + 開ける
    // ------------------------------------------------------------------
    private void tickGoSource(ServerLevel level, long gt) {
        // sourcePos is always non-null after a successful SCAN; this guard only protects the
        // dereferences below.
        if (sourcePos == null) { finish(level, gt, OrganizeWorkLog.Reason.NO_SOURCE_CHEST, "source-null"); return; }
        // After 400 ticks without reaching the source, delivery is abandoned and merging is still
        // attempted.
        if (gt >= stageDeadlineGameTime) {
            OrganizeWorkLog.logStep(gt, mob, "GO_SOURCE", "UNREACHABLE",
                    "src=" + sourcePos.toShortString() + " deadline",
                    OrganizeWorkLog.Reason.UNREACHABLE_SOURCE);
            // 元チェストに行けなくても、分散アイテムの統合だけは試みる。
            beginState(OrganizeState.CONSOLIDATE, gt);
            return;
        }
        // WALKING, returned both while moving and while the lid delay runs, falls to the default
        // branch and waits for the next tick.
        switch (approachAndOpenChest(level, sourcePos)) {
            case READY -> beginState(OrganizeState.PICKUP, gt);
            case GIVE_UP_THIS_CHEST -> {
                OrganizeWorkLog.logStep(gt, mob, "GO_SOURCE", "UNREACHABLE",
                        "src=" + sourcePos.toShortString(), OrganizeWorkLog.Reason.UNREACHABLE_SOURCE);
                beginState(OrganizeState.CONSOLIDATE, gt);
            }
            // A vanished source ends the run outright, unlike any other container that disappears.
            case CONTAINER_GONE -> finish(level, gt, OrganizeWorkLog.Reason.NO_SOURCE_CHEST, "gone");
            default -> { }
        }
    }

    // ------------------------------------------------------------------
    // PICKUP: 元チェストの仕分け対象をインベントリへ吸い込む
    // ------------------------------------------------------------------
    private void tickPickup(ServerLevel level, long gt) {
        // Called on the tick GO_SOURCE got READY, so the source lid is already open and the mob is
        // within reach.
        IItemHandler src = sourcePos == null ? null
                : level.getCapability(Capabilities.ItemHandler.BLOCK, sourcePos, null);
        if (src == null) { finish(level, gt, OrganizeWorkLog.Reason.NO_SOURCE_CHEST, "gone"); return; }
        // Takes up to 1024 sortable items. A result of -1 means the inventory filled partway;
        // whatever was taken before that stays in the inventory.
        int got = withdrawUpTo(src, s -> sortItems.contains(s.getItem()), PICKUP_CAP);
        if (got < 0) {
            OrganizeWorkLog.logStep(gt, mob, "PICKUP", "INV_FULL", "partial",
                    OrganizeWorkLog.Reason.SOURCE_INVENTORY_FULL);
        } else if (got == 0) {
            // SCAN 後に元チェストから仕分け対象が無くなった場合。
            OrganizeWorkLog.logStep(gt, mob, "PICKUP", "EMPTY", "no-sortable-in-source", null);
        } else {
            OrganizeWorkLog.logStep(gt, mob, "PICKUP", "WITHDRAW", "+" + got, null);
        }
        // Closed before queueing, so beginState below has no open lid left to close.
        closeOpenedChest(level);
        buildDistributeQueue();
        // The queue is built from the inventory, not from got, so items carried since SCAN still
        // go out even when got is 0 or -1.
        beginState(distributeQueue.isEmpty() ? OrganizeState.CONSOLIDATE : OrganizeState.DISTRIBUTE, gt);
    }

    /** インベントリに居る仕分け可能種類を重複なくキューに積む。 */
    private void buildDistributeQueue() {
        // Resets the per-item delivery cursor so DISTRIBUTE starts fresh on the first queued type.
        distributeQueue.clear();
        currentDistItem = null;
        currentDestCandidates.clear();
        returningToSource = false;
        SimpleContainer inv = mob.getInventory();
        Set<Item> seen = new HashSet<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                Item it = s.getItem();
                // seen keeps one queue entry per type even when it fills several inventory slots;
                // queue order follows inventory slot order.
                if (sortItems.contains(it) && receptaclesByItem.containsKey(it) && seen.add(it)) {
                    distributeQueue.add(it);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // DISTRIBUTE: 種類ごとに配送先チェストへ往復
    // ------------------------------------------------------------------
    private void tickDistribute(ServerLevel level, long gt) {
        // Each call advances the head item by at most one step: pop it, pick candidates, walk,
        // deposit or return.
        SimpleContainer inv = mob.getInventory();
        // On timeout, carried sortables go straight into the source, whatever no longer fits is
        // dropped, and merging begins.
        if (gt >= stageDeadlineGameTime) {
            flushCarriedSortItems(level, gt, "distribute-deadline");
            beginState(OrganizeState.CONSOLIDATE, gt);
            return;
        }
        if (distributeQueue.isEmpty()) { beginState(OrganizeState.CONSOLIDATE, gt); return; }
        Item item = distributeQueue.peek();
        // The head type is no longer carried, so it is popped and the next type starts on the
        // following tick.
        if (countItem(inv, item) <= 0) {
            // 手持ちが無い → 次へ。
            distributeQueue.poll();
            currentDistItem = null;
            currentDestCandidates.clear();
            returningToSource = false;
            targetChest = null;
            return;
        }
        // Item objects are registry singletons, so the reference check detects a new head type and
        // rebuilds its candidate list.
        if (currentDistItem != item) {
            currentDistItem = item;
            // 配送先候補 (距離昇順、到達不能は除外)。元チェストはエリアコンテナから
            // 除外済みなので候補にならない。
            currentDestCandidates.clear();
            List<BlockPos> recs = receptaclesByItem.get(item);
            // Chests given up earlier in this run are left out, so one unreachable chest does not
            // stall every later type.
            if (recs != null) for (BlockPos p : recs) if (!unreachableThisRun.contains(p)) currentDestCandidates.add(p);
            sortByDistance(currentDestCandidates);
            returningToSource = false;
            targetChest = null;
        }
        if (!returningToSource) {
            // With no candidates left, the next tick switches to returning this type to the
            // source.
            if (currentDestCandidates.isEmpty()) {
                returningToSource = true;
                targetChest = null;
                return;
            }
            // Always targets the nearest remaining candidate; the list shrinks as chests fill up,
            // vanish or are given up.
            BlockPos dest = currentDestCandidates.get(0);
            switch (approachAndOpenChest(level, dest)) {
                case READY -> {
                    IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, dest, null);
                    if (h == null) { currentDestCandidates.remove(0); targetChest = null; return; }
                    // Moves every carried stack of this type into the chest, filling matching
                    // stacks first.
                    int stored = insertStackedSingle(h, item);
                    if (stored > 0) {
                        distributedCount += stored;
                        OrganizeWorkLog.logStep(gt, mob, "DISTRIBUTE", "DEPOSIT",
                                "+" + stored + " item=" + itemId(item) + " chest=" + dest.toShortString(), null);
                    }
                    closeOpenedChest(level);
                    // Everything fit, so the type is finished and the next tick moves on.
                    if (countItem(inv, item) <= 0) {
                        distributeQueue.poll();
                        currentDistItem = null;
                        targetChest = null;
                        return;
                    }
                    // まだ持っている → このチェストが満杯。次の配送先候補へ。
                    currentDestCandidates.remove(0);
                    targetChest = null;
                }
                case GIVE_UP_THIS_CHEST -> {
                    // approachAndOpenChest has already added this position, and adding it again to
                    // the set changes nothing.
                    unreachableThisRun.add(dest.immutable());
                    OrganizeWorkLog.logStep(gt, mob, "DISTRIBUTE", "CHEST_UNREACHABLE",
                            "item=" + itemId(item) + " chest=" + dest.toShortString(),
                            OrganizeWorkLog.Reason.UNREACHABLE_CHEST);
                    currentDestCandidates.remove(0);
                    targetChest = null;
                }
                // A vanished destination is skipped without being marked unreachable.
                case CONTAINER_GONE -> { currentDestCandidates.remove(0); targetChest = null; }
                default -> { }
            }
            return;
        }
        // 元チェストへ戻すフェーズ: 残りを元チェストへ戻す。
        if (sourcePos == null) {
            dropInvItem(item, countItem(inv, item), gt, "no-source");
            advanceDistributeAfterReturn();
            return;
        }
        // Return trip: the same approach logic is used, now aimed at the source chest.
        switch (approachAndOpenChest(level, sourcePos)) {
            case READY -> {
                IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, sourcePos, null);
                int back = h == null ? 0 : insertStackedSingle(h, item);
                if (back > 0) {
                    OrganizeWorkLog.logStep(gt, mob, "DISTRIBUTE", "RETURN_TO_SOURCE",
                            "+" + back + " item=" + itemId(item), null);
                }
                closeOpenedChest(level);
                int remaining = countItem(inv, item);
                // Anything the source cannot take back is dropped at the mob's feet rather than
                // kept in the inventory.
                if (remaining > 0) dropInvItem(item, remaining, gt, "source-full");
                advanceDistributeAfterReturn();
            }
            // An unreachable or vanished source leaves dropping as the only way to clear this
            // type.
            case GIVE_UP_THIS_CHEST, CONTAINER_GONE -> {
                dropInvItem(item, countItem(inv, item), gt, "source-unreachable");
                advanceDistributeAfterReturn();
            }
            default -> { }
        }
    }

    /**
     * Pops the current type and clears its cursor so the next tick starts the following type from
     * its candidate lookup.
     */
    private void advanceDistributeAfterReturn() {
        distributeQueue.poll();
        currentDistItem = null;
        currentDestCandidates.clear();
        returningToSource = false;
        targetChest = null;
    }

    /** 手持ちの仕分け対象を元チェストへ戻し、入らない分はドロップする (deadline 時)。 */
    private void flushCarriedSortItems(ServerLevel level, long gt, String detail) {
        SimpleContainer inv = mob.getInventory();
        IItemHandler src = sourcePos == null ? null
                : level.getCapability(Capabilities.ItemHandler.BLOCK, sourcePos, null);
        for (Item it : new ArrayList<>(sortItems)) {
            int have = countItem(inv, it);
            if (have <= 0) continue;
            if (src != null) {
                int back = insertStackedSingle(src, it);
                if (back > 0) OrganizeWorkLog.logStep(gt, mob, "DISTRIBUTE", "RETURN_TO_SOURCE",
                        "+" + back + " item=" + itemId(it) + " " + detail, null);
            }
            // Counted again after inserting; everything left, or everything when the source is
            // missing, is dropped.
            int remaining = countItem(inv, it);
            if (remaining > 0) dropInvItem(it, remaining, gt, detail);
        }
        // A destination lid may still be open from an interrupted approach.
        closeOpenedChest(level);
    }

    // ------------------------------------------------------------------
    // CONSOLIDATE: 2 箇所以上に分散した種類を primary に 1 つにまとめる。
    // 元チェストはエリアコンテナから除外されるので対象にならない。
    // ------------------------------------------------------------------
    private void tickConsolidate(ServerLevel level, long gt) {
        // The first CONSOLIDATE tick rescans the area, because delivery has changed what each
        // chest holds.
        if (!consolidateScanned) {
            consolidateScanned = true;
            buildAreaContainers(level);
            // エリアチェストの種類分布を構築し、receptaclesByItem を置き換える。
            Map<Item, List<BlockPos>> byItem = new LinkedHashMap<>();
            for (BlockPos pos : areaContainers) {
                IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (h == null) continue;
                // The per-chest set adds each container at most once per type, however many slots
                // that type fills.
                Set<Item> here = new HashSet<>();
                for (int slot = 0; slot < h.getSlots(); slot++) {
                    ItemStack s = h.getStackInSlot(slot);
                    if (!s.isEmpty()) here.add(s.getItem());
                }
                // Holder lists here keep areaContainers' distance order.
                for (Item it : here) byItem.computeIfAbsent(it, k -> new ArrayList<>()).add(pos);
            }
            receptaclesByItem.clear();
            receptaclesByItem.putAll(byItem);
            consolidateQueue.clear();
            // guard only advances for types held in two or more containers. With 70 spread types,
            // the first 64 in map order are queued and the rest skipped.
            int guard = 0;
            for (var e : byItem.entrySet()) {
                if (e.getValue().size() >= 2 && guard++ < MAX_CONSOLIDATE_ITEMS) consolidateQueue.add(e.getKey());
            }
            currentConsItem = null;
            OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "PLAN", "items=" + consolidateQueue.size(), null);
        }
        // Either the 2400-tick budget ran out or every queued type is done; both paths end through
        // gotoDone.
        if (gt >= stageDeadlineGameTime || consolidateQueue.isEmpty()) {
            gotoDone(level, gt, gt >= stageDeadlineGameTime ? "consolidate-deadline" : "complete");
            return;
        }
        Item item = consolidateQueue.peek();
        SimpleContainer inv = mob.getInventory();
        // On a new head type, holders are rechecked against chunk loading, the unreachable set and
        // current container presence before a primary is chosen.
        if (currentConsItem != item) {
            // primary 候補 = (item を持つ) ロード済み・到達可能なチェスト。生存を直前に再確認。
            List<BlockPos> holders = new ArrayList<>();
            for (BlockPos p : receptaclesByItem.getOrDefault(item, List.of())) {
                if (level.isLoaded(p) && !unreachableThisRun.contains(p)
                        && level.getCapability(Capabilities.ItemHandler.BLOCK, p, null) != null) {
                    holders.add(p);
                }
            }
            // Fewer than two usable holders leaves nothing to merge.
            if (holders.size() < 2) { consolidateQueue.poll(); currentConsItem = null; return; }
            consPrimaryPos = pickPrimary(level, item, holders);
            consDonorList.clear();
            for (BlockPos p : holders) if (!p.equals(consPrimaryPos)) consDonorList.add(p);
            // Donors are visited nearest first from where the mob stands now.
            sortByDistance(consDonorList);
            currentConsItem = item;
            consolidatePhase = 0;
            targetChest = null;
            OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "PRIMARY",
                    "item=" + itemId(item) + " chest=" + consPrimaryPos.toShortString(), null);
        }
        switch (consolidatePhase) {
            // Phase 0 walks to the primary only to confirm it can be reached and opened; no items
            // move yet.
            case 0 -> {
                switch (approachAndOpenChest(level, consPrimaryPos)) {
                    // Reaching the primary moves on to draining donors on the next tick.
                    case READY -> { closeOpenedChest(level); consolidatePhase = 1; targetChest = null; }
                    // An unreachable primary skips the whole type before anything is taken from
                    // donors.
                    case GIVE_UP_THIS_CHEST, CONTAINER_GONE -> {
                        unreachableThisRun.add(consPrimaryPos.immutable());
                        OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "PRIMARY_UNREACHABLE",
                                "item=" + itemId(item) + " chest=" + consPrimaryPos.toShortString(),
                                OrganizeWorkLog.Reason.UNREACHABLE_CHEST);
                        finishConsItem();
                    }
                    default -> { }
                }
            }
            case 1 -> {
                // All donors handled, so phase 2 deposits what was collected.
                if (consDonorList.isEmpty()) { consolidatePhase = 2; targetChest = null; return; }
                BlockPos donor = consDonorList.get(0);
                switch (approachAndOpenChest(level, donor)) {
                    case READY -> {
                        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, donor, null);
                        if (h == null) { consDonorList.remove(0); targetChest = null; return; }
                        // primary に入りきる分だけ吸い出す (残りは donor に置いたまま)。
                        int got = withdrawUpTo(h, s -> s.is(item), Math.min(PER_DONOR_CAP,
                                roomFor(level, consPrimaryPos, item) - countItem(inv, item)));
                        closeOpenedChest(level);
                        // A full inventory stops draining, so phase 2 deposits what was already
                        // collected.
                        if (got < 0) {
                            // インベントリ満杯 → 部分ドレインで primary へ吐き出すべく phase 2へ。
                            OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "DRAIN_INV_FULL",
                                    "item=" + itemId(item), OrganizeWorkLog.Reason.SOURCE_INVENTORY_FULL);
                            consolidatePhase = 2;
                            targetChest = null;
                            return;
                        }
                        if (got > 0) OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "DRAIN",
                                "+" + got + " donor=" + donor.toShortString(), null);
                        // The donor is dropped from the list even after a partial drain, so each
                        // donor is visited once per type.
                        consDonorList.remove(0);
                        targetChest = null;
                    }
                    // Unlike a vanished donor, an unreachable one is remembered for the rest of
                    // the run.
                    case GIVE_UP_THIS_CHEST -> {
                        unreachableThisRun.add(donor.immutable());
                        OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "DONOR_UNREACHABLE",
                                "item=" + itemId(item) + " chest=" + donor.toShortString(),
                                OrganizeWorkLog.Reason.UNREACHABLE_CHEST);
                        consDonorList.remove(0);
                        targetChest = null;
                    }
                    case CONTAINER_GONE -> { consDonorList.remove(0); targetChest = null; }
                    default -> { }
                }
            }
            // Phase 2 empties the carried amount of this type into the primary.
            case 2 -> {
                int carried = countItem(inv, item);
                // Nothing carried, for example because every donor had nothing to give, so the
                // type is done without another trip.
                if (carried <= 0) {
                    // 手持ちなし → この種類は完了。
                    OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "ITEM_DONE", "item=" + itemId(item), null);
                    finishConsItem();
                    return;
                }
                // Losing the primary at this point forces a drop of everything carried, since it
                // was already taken from donors.
                switch (approachAndOpenChest(level, consPrimaryPos)) {
                    case READY -> {
                        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, consPrimaryPos, null);
                        int stored = h == null ? 0 : insertStackedSingle(h, item);
                        if (stored > 0) consolidatedCount += stored;
                        closeOpenedChest(level);
                        int remaining = countItem(inv, item);
                        // The primary's room was checked before draining, but a slot can fill in
                        // the meantime; any overflow is dropped.
                        if (remaining > 0) {
                            // primary が満杯 → 残りはドロップ。
                            OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "PRIMARY_FULL",
                                    "item=" + itemId(item) + " left=" + remaining + " primary="
                                            + consPrimaryPos.toShortString(), OrganizeWorkLog.Reason.DEST_FULL);
                            dropInvItem(item, remaining, gt, "consolidate-primary-full");
                        } else {
                            OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "MERGE",
                                    "+" + stored + " primary=" + consPrimaryPos.toShortString(), null);
                        }
                        OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "ITEM_DONE", "item=" + itemId(item), null);
                        finishConsItem();
                    }
                    case GIVE_UP_THIS_CHEST, CONTAINER_GONE -> {
                        dropInvItem(item, carried, gt, "consolidate-primary-lost");
                        OrganizeWorkLog.logStep(gt, mob, "CONSOLIDATE", "PRIMARY_UNREACHABLE",
                                "item=" + itemId(item), OrganizeWorkLog.Reason.UNREACHABLE_CHEST);
                        finishConsItem();
                    }
                    default -> { }
                }
            }
            // Phase values other than 0, 1 and 2 are never set; the type is simply finished.
            default -> finishConsItem();
        }
    }

    /**
     * Pops the head type and resets the primary, donors and phase so the next tick plans the
     * following type.
     */
    private void finishConsItem() {
        consolidateQueue.poll();
        currentConsItem = null;
        consPrimaryPos = null;
        consDonorList.clear();
        consolidatePhase = 0;
        targetChest = null;
    }

    /** 最多所持チェストを primary に選ぶ (同数なら近い→座標順, 決定的)。 */
    private BlockPos pickPrimary(ServerLevel level, Item item, List<BlockPos> holders) {
        BlockPos feet = mob.blockPosition();
        BlockPos best = null;
        int bestCount = -1;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : holders) {
            int c = countItemInContainer(level, p, item);
            double d = feet.distSqr(p);
            boolean better = c > bestCount
                    || (c == bestCount && d < bestDist)
                    || (c == bestCount && d == bestDist && (best == null || p.asLong() < best.asLong()));
            if (better) { best = p; bestCount = c; bestDist = d; }
        }
        return best;
    }

    /** チェストにあと何個 item が入るか (スロットごとの挿入シミュレーション)。 */
    private static int roomFor(ServerLevel level, BlockPos pos, Item item) {
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (h == null) return 0;
        // Builds a stack of this item at its maximum stack size, such as 64 or 16.
        ItemStack full = new ItemStack(item, new ItemStack(item).getMaxStackSize());
        int room = 0;
        for (int slot = 0; slot < h.getSlots(); slot++) {
            room += full.getCount() - h.insertItem(slot, full.copy(), true).getCount();
        }
        return room;
    }

    /**
     * Sums every slot holding this item; returns 0 when the position has no item capability.
     */
    private static int countItemInContainer(ServerLevel level, BlockPos pos, Item item) {
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (h == null) return 0;
        int n = 0;
        for (int slot = 0; slot < h.getSlots(); slot++) {
            ItemStack s = h.getStackInSlot(slot);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    // ------------------------------------------------------------------
    // 終端
    // ------------------------------------------------------------------
    private void recordOrganized() {
        mob.recordActivity(ActivityLog.Kind.ORGANIZED, "organize",
                distributedCount + consolidatedCount);
    }

    /**
     * Normal completion: logs the full tally with DONE, closes any open lid and sets finished so
     * stop stays silent.
     */
    private void gotoDone(ServerLevel level, long gt, String detail) {
        recordOrganized();
        OrganizeWorkLog.logOutcome(gt, mob, OrganizeWorkLog.Reason.DONE,
                "moved=" + distributedCount + " consolidated=" + consolidatedCount
                        + " dropped=" + droppedCount
                        + " unreachable=" + unreachableThisRun.size()
                        + " " + detail);
        closeOpenedChest(level);
        state = OrganizeState.DONE;
        finished = true;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        // 整理完了で基地の作業へ戻る。
        mob.returnToBaseWork();
    }

    /**
     * Early end with a specific reason, used when the area, source or containers are missing; it
     * records activity just as completion does.
     */
    private void finish(ServerLevel level, long gt, OrganizeWorkLog.Reason reason, String detail) {
        recordOrganized();
        OrganizeWorkLog.logOutcome(gt, mob, reason,
                detail + " moved=" + distributedCount + " consolidated=" + consolidatedCount);
        closeOpenedChest(level);
        state = OrganizeState.DONE;
        finished = true;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        mob.returnToBaseWork();
    }

    // ------------------------------------------------------------------
    // エリア内コンテナ列挙 (矩形 + Y マージン, source 除外)
    // ------------------------------------------------------------------
    /**
     * エリアの矩形を上下に {@value #SCAN_Y_MARGIN} ブロック広げて列挙する。
     * かまど類は除外し、大チェストは片側だけを数える。
     */
    private void buildAreaContainers(ServerLevel level) {
        areaContainers.clear();
        if (area == null) return;
        Set<Long> excluded = new HashSet<>();
        // The source and, for a double chest, its other half are excluded, so neither is ever a
        // delivery target or a merge holder.
        if (sourcePos != null) {
            excluded.add(sourcePos.asLong());
            BlockState srcState = level.getBlockState(sourcePos);
            if (srcState.getBlock() instanceof ChestBlock && srcState.hasProperty(ChestBlock.TYPE)
                    && srcState.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                excluded.add(sourcePos.relative(ChestBlock.getConnectedDirection(srcState)).asLong());
            }
        }
        Set<Long> evaluated = new HashSet<>();
        int minY = area.minY() - SCAN_Y_MARGIN;
        int maxY = area.maxY() + SCAN_Y_MARGIN;
        for (BlockPos pos : BlockPos.betweenClosed(
                new BlockPos(area.minX(), minY, area.minZ()),
                new BlockPos(area.maxX(), maxY, area.maxZ()))) {
            // Unloaded positions are skipped, so the scan never touches unloaded chunks.
            if (!level.isLoaded(pos)) continue;
            long key = pos.asLong();
            // evaluated also holds double-chest partners already seen, so each double chest
            // appears once, at whichever half the iteration reaches first.
            if (excluded.contains(key) || !evaluated.add(key)) continue;
            BlockState st = level.getBlockState(pos);
            if (st.getBlock() instanceof AbstractFurnaceBlock) continue;
            // Positions without a block item capability are not containers and are skipped.
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) continue;
            if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                    && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos other = pos.relative(ChestBlock.getConnectedDirection(st));
                // A double chest whose other half is the source is left out entirely.
                if (excluded.contains(other.asLong())) continue;
                evaluated.add(other.asLong());
            }
            areaContainers.add(pos.immutable());
        }
        // Chests given up earlier in this run are dropped here as well, which also affects
        // CONSOLIDATE's rescan.
        areaContainers.removeIf(unreachableThisRun::contains);
        sortByDistance(areaContainers);
    }

    /**
     * source (大チェストなら相方も) を除いたエリア内に、かまど類以外のコンテナが
     * 1 つでもあるか。
     */
    public static boolean areaHasSortableContainer(ServerLevel level, RectArea area, BlockPos source) {
        long srcKey = source.asLong();
        Long partnerKey = null;
        BlockState srcState = level.getBlockState(source);
        if (srcState.getBlock() instanceof ChestBlock && srcState.hasProperty(ChestBlock.TYPE)
                && srcState.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            partnerKey = source.relative(ChestBlock.getConnectedDirection(srcState)).asLong();
        }
        int minY = area.minY() - SCAN_Y_MARGIN;
        int maxY = area.maxY() + SCAN_Y_MARGIN;
        for (BlockPos pos : BlockPos.betweenClosed(
                new BlockPos(area.minX(), minY, area.minZ()),
                new BlockPos(area.maxX(), maxY, area.maxZ()))) {
            long key = pos.asLong();
            if (key == srcKey) continue;
            if (partnerKey != null && key == partnerKey) continue;
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockState(pos).getBlock() instanceof AbstractFurnaceBlock) continue;
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) continue;
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // 移動 + 開閉ヘルパ
    // ------------------------------------------------------------------
    private enum ChestApproach { WALKING, READY, GIVE_UP_THIS_CHEST, CONTAINER_GONE }

    /**
     * 指定チェストへ歩いて開ける。開けてから {@link #LID_OPEN_DELAY_TICKS} 待って READY を返す。
     * 静止または接近上限超えでこのチェストを give-up する。
     */
    private ChestApproach approachAndOpenChest(ServerLevel level, BlockPos pos) {
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) {
            return ChestApproach.CONTAINER_GONE;
        }
        // Distance is measured between block positions. Offsets (2,1,0) give 5, which is within
        // 6.25, while (2,2,0) gives 8 and still needs walking.
        double distSqr = mob.blockPosition().distSqr(pos);
        boolean atDest = distSqr <= REACH * REACH;
        if (!atDest) {
            CompanionAsyncPathNavigation asyncNav = mob.getNavigation() instanceof CompanionAsyncPathNavigation n ? n : null;
            // 静止 OR PER_TARGET_APPROACH_GIVE_UP_TICKS を超えたら次のチェストへ give-up。
            approachTicks++;
            boolean positionStuck = asyncNav != null && asyncNav.isPositionStuck();
            if (positionStuck || approachTicks > PER_TARGET_APPROACH_GIVE_UP_TICKS) {
                approachTicks = 0;
                mob.setWorkApproachDistanceSq(0.0);
                // The give-up is recorded here, so callers that also add the position see no
                // change.
                unreachableThisRun.add(pos.immutable());
                OrganizeWorkLog.logStep(level.getGameTime(), mob, state.name(), "WALK_APPROACH_GIVEUP",
                        "chest=" + pos.toShortString() + " stuck=" + positionStuck,
                        OrganizeWorkLog.Reason.UNREACHABLE_CHEST);
                return ChestApproach.GIVE_UP_THIS_CHEST;
            }
            // The mob is told the remaining squared distance on every walking tick and 0 once it
            // arrives or gives up.
            mob.setWorkApproachDistanceSq(distSqr);
            // The async navigator receives a walk-only approach request; any other navigation gets
            // a plain moveTo toward the block's center.
            if (asyncNav != null) {
                asyncNav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
            } else {
                mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
            }
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return ChestApproach.WALKING;
        }
        // Arrived: walking stops and the approach counter resets for the next target.
        approachTicks = 0;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // First arrival at this chest opens the lid and starts an 8-tick delay, so READY can never
        // come on the arrival tick.
        if (openedChestPos == null || !openedChestPos.equals(pos)) {
            setChestOpen(level, pos, true);
            openedChestPos = pos.immutable();
            lidOpenCooldown = LID_OPEN_DELAY_TICKS;
            return ChestApproach.WALKING;
        }
        // With a delay of 8, the eight calls after opening return WALKING and the next returns
        // READY, on the tenth call in reach.
        if (lidOpenCooldown-- > 0) return ChestApproach.WALKING;
        return ChestApproach.READY;
    }

    /** 条件に合うスロットをインベントリへ吸い込む。0=対象なし / -1=インベントリ満杯で打ち切り。 */
    private int withdrawUpTo(IItemHandler handler, Predicate<ItemStack> match, int max) {
        int taken = 0;
        for (int slot = 0; slot < handler.getSlots() && taken < max; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty() || !match.test(inSlot)) continue;
            int want = Math.min(max - taken, inSlot.getCount());
            ItemStack simulated = handler.extractItem(slot, want, true);
            if (simulated.isEmpty()) continue;
            ItemStack remainder = mob.getInventory().addItem(simulated.copy());
            int accepted = simulated.getCount() - remainder.getCount();
            if (accepted > 0) {
                handler.extractItem(slot, accepted, false);
                taken += accepted;
            }
            // A non-empty remainder means the inventory is full. Items taken before that point
            // stay carried and -1 is returned instead of the count.
            if (!remainder.isEmpty()) return -1;
        }
        return taken;
    }

    /** インベントリの item をチェストへ入れ、入った数を返す。 */
    private int insertStackedSingle(IItemHandler handler, Item item) {
        SimpleContainer inv = mob.getInventory();
        int stored = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            // A copy is inserted so the inventory slot changes only through the explicit updates
            // below.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, s.copy(), false);
            int inserted = s.getCount() - remainder.getCount();
            if (inserted > 0) {
                stored += inserted;
                if (remainder.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                else s.setCount(remainder.getCount());
            }
        }
        return stored;
    }

    /** インベントリから item を足元へドロップする (配送不能のセーフティネット)。 */
    private void dropInvItem(Item item, int max, long gt, String detail) {
        SimpleContainer inv = mob.getInventory();
        int dropped = 0;
        for (int i = 0; i < inv.getContainerSize() && dropped < max; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(max - dropped, s.getCount());
            ItemStack out = s.copy();
            out.setCount(take);
            mob.spawnAtLocation(out);
            s.shrink(take);
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            dropped += take;
        }
        if (dropped > 0) {
            droppedCount += dropped;
            OrganizeWorkLog.logStep(gt, mob, state.name(), "DROP",
                    "+" + dropped + " item=" + itemId(item) + " " + detail, OrganizeWorkLog.Reason.DEST_FULL);
        }
    }

    /**
     * Does nothing when no lid is recorded as open, so it is called freely on every stage exit.
     */
    private void closeOpenedChest(ServerLevel level) {
        if (openedChestPos == null) return;
        setChestOpen(level, openedChestPos, false);
        openedChestPos = null;
    }

    /** チェストの開閉表示トグル (大チェストは 2 ブロック両方)。 */
    private void setChestOpen(ServerLevel level, BlockPos pos, boolean open) {
        boolean triggered = toggleContainerAt(level, pos, open);
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction connected = ChestBlock.getConnectedDirection(st);
            triggered |= toggleContainerAt(level, pos.relative(connected), open);
        }
        // Sound plays only if some half was a chest block entity; pitch falls between 0.9 and 1.0.
        if (triggered) {
            level.playSound(null, pos, open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                    SoundSource.BLOCKS, 0.5F, level.random.nextFloat() * 0.1F + 0.9F);
        }
    }

    /**
     * Only chest block entities get the event; other containers such as barrels return false and
     * get no animation or sound.
     */
    private boolean toggleContainerAt(ServerLevel level, BlockPos pos, boolean open) {
        if (level.getBlockEntity(pos) instanceof ChestBlockEntity) {
            BlockState st = level.getBlockState(pos);
            level.blockEvent(pos, st.getBlock(), 1, open ? 1 : 0);
            return true;
        }
        return false;
    }

    /**
     * Every stage change closes any open lid, starts the new deadline and clears the approach
     * state, so no counter carries over between stages.
     */
    private void beginState(OrganizeState next, long gt) {
        if (mob.level() instanceof ServerLevel sl) closeOpenedChest(sl);
        state = next;
        stageDeadlineGameTime = gt + budgetFor(next);
        approachTicks = 0;
        targetChest = null;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    /**
     * DONE gets 0; that state never checks its deadline.
     */
    private static int budgetFor(OrganizeState s) {
        return switch (s) {
            case SCAN -> SCAN_BUDGET_TICKS;
            case GO_SOURCE -> GO_SOURCE_BUDGET_TICKS;
            case PICKUP -> PICKUP_BUDGET_TICKS;
            case DISTRIBUTE -> DISTRIBUTE_BUDGET_TICKS;
            case CONSOLIDATE -> CONSOLIDATE_BUDGET_TICKS;
            case DONE -> 0;
        };
    }

    /**
     * Total count of this item across all inventory slots, however many stacks it is split into.
     */
    private static int countItem(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Distances are measured from the mob's position at call time, so the same list can order
     * differently once the mob has moved.
     */
    private void sortByDistance(List<BlockPos> list) {
        BlockPos origin = mob.blockPosition();
        list.sort(Comparator.comparingDouble(origin::distSqr));
    }

    /**
     * Registry key text used only in log details.
     */
    private static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
