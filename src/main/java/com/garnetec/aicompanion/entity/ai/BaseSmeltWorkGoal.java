/*
 * Runs a base companion's smelting job as a state machine that advances one step per tick. SCAN
 * picks a protection area and plans up to 64 inputs plus fuel, counting both area stock and the
 * companion's own inventory. GATHER withdraws what is missing from containers. MOVE_TO_FURNACE
 * reaches an existing furnace or places a temporary one. SMELT then works the furnace's three
 * slots through LOAD, RUN and UNLOAD, RECOVER_FURNACE picks up a temporary furnace, and STORE puts
 * results, leftover inputs and moved fuel back into containers. Most transitions go through
 * beginState, which closes the opened chest and resets the deadline, approach counter and action
 * delay; gotoWait instead cleans up the world and schedules the next SCAN.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.WorkMode;
import com.garnetec.aicompanion.entity.ai.debug.BaseWorkLog;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.procure.BaseSmeltFuelHelper;
import com.garnetec.aicompanion.entity.ai.procure.CraftingSiteHelper;
import com.garnetec.aicompanion.entity.ai.procure.PlacedFixtureTracker;
import com.garnetec.aicompanion.entity.ai.procure.SmeltRecipeResolver;
import com.garnetec.aicompanion.protection.ProtectionArea;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;
import com.garnetec.aicompanion.smelt.FuelListSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** 基地作業 — 製錬: 保護区のチェストから原料と燃料を集め、既存かまど(なければ一時かまど)で精製し、
 *  結果をチェストへ戻す。原料 = SmeltRecipeResolver の (原料,結果) 対。原木は区域の木炭が
 *  大チェスト1個分(3,456個)に達したら対象から外す。1サイクルの入力は最大64個。 */
public class BaseSmeltWorkGoal extends Goal {

    /**
     * Top-level stages that tick dispatches on. SCAN is entered again after every WAIT timeout and
     * every finished cycle, so the goal repeats cycles until it stops.
     */
    enum SmeltState { SCAN, GATHER, MOVE_TO_FURNACE, SMELT, RECOVER_FURNACE, STORE, WAIT }

    /**
     * Sub-steps inside SMELT: LOAD fills the input and fuel slots, RUN polls the furnace and
     * collects output, and UNLOAD empties the furnace and hands over to RECOVER_FURNACE.
     * beginState(SMELT) restarts at LOAD.
     */
    private enum SmeltPhase { LOAD, RUN, UNLOAD }
    /**
     * Result of one approachAndOpenChest call. WALKING also covers standing at the chest while the
     * lid-open delay runs. GIVE_UP_THIS_CHEST has already marked the position unreachable for the
     * run; CONTAINER_GONE has not.
     */
    private enum ChestApproach { WALKING, READY, GIVE_UP_THIS_CHEST, CONTAINER_GONE }
    /**
     * Result of walkTo for furnaces. There is no lid step here, so a furnace can be used as soon
     * as walkTo reports ARRIVED.
     */
    private enum WalkResult { WALKING, ARRIVED, UNREACHABLE }

    private final CompanionEntity mob;
    private SmeltState state = SmeltState.SCAN;
    /**
     * Game tick at which the current stage's budget runs out. beginState sets it from budgetFor,
     * and start sets it for the first SCAN.
     */
    private long stageDeadlineGameTime;
    /**
     * Game tick at which WAIT turns back into SCAN; only gotoWait sets it.
     */
    private long waitUntilGameTime;

    /**
     * Input items chosen for this cycle from the recipe plan. They drive chest selection,
     * withdrawal and furnace loading, and they are removed from the fuel choices.
     */
    private final Set<Item> wantedInputs = new HashSet<>();
    /**
     * Expected result for each planned input. Only the values are read, to decide whether an item
     * in the furnace's result slot belongs to this cycle.
     */
    private final Map<Item, ItemStack> resultByInput = new HashMap<>();
    /**
     * Whether logs were allowed into this cycle's plan, i.e. the charcoal cap was not reached at
     * SCAN; it is read only for the plan log.
     */
    private boolean includeLogs = true;
    /**
     * Number of inputs this cycle aims to smelt, min(64, total available). gatherDone lowers it to
     * what was actually gathered, and it caps how many items LOAD may commit.
     */
    private int plannedInputCount;
    /**
     * Inputs still to be pulled from containers. SCAN sets it to plannedInputCount minus the
     * inputs already held, and GATHER counts it down.
     */
    private int remainingInputWithdraw;
    /**
     * Sum of fuelPlan's per-item amounts still to withdraw; GATHER subtracts each chest's total.
     */
    private int remainingFuelWithdraw;
    /**
     * Fuel list order with this cycle's inputs removed; the fuel need is allocated along this
     * order.
     */
    private List<Item> fuelPriority = List.of();
    /**
     * Per-fuel withdraw amounts, kept in insertion order so chests are drained in fuel-list
     * priority. Values are decremented as items are taken and may reach zero without the entry
     * being removed.
     */
    private final Map<Item, Integer> fuelPlan = new LinkedHashMap<>();
    /**
     * Fuel kinds that entered the inventory through this goal: withdrawn from chests, reclaimed
     * from a fuel slot, or returned from a temporary furnace. STORE deposits these kinds back.
     */
    private final Set<Item> withdrawnFuelItems = new HashSet<>();
    /**
     * Result items and counts collected this cycle. They feed the logs and the set of kinds STORE
     * deposits.
     */
    private final Map<Item, Integer> producedOutputs = new LinkedHashMap<>();
    /**
     * Item kinds STORE moves from the inventory into containers; this set is rebuilt once per
     * STORE stage.
     */
    private final Set<Item> depositItems = new HashSet<>();
    /**
     * Guards tickStore's one-time destination scan. It is cleared by resetCyclePlan and on
     * entering SCAN.
     */
    private boolean storeChestsScanned;
    /**
     * Read only by the STORE log: true when destinations came from the mob's storage area rather
     * than the work area.
     */
    private boolean storeUsedDesignatedArea;
    /**
     * Running total of result items pulled this cycle; it is used in logs only.
     */
    private int convertedThisCycle;
    private SmeltPhase smeltPhase = SmeltPhase.LOAD;
    /**
     * Ticks until the next RUN poll. Because it is post-decremented, a value of 20 makes the 21st
     * RUN tick poll.
     */
    private int furnacePollCooldown;
    /**
     * Set once the first SMELT tick has checked the furnace for contents that do not belong to
     * this cycle, so that check runs once per SMELT entry.
     */
    private boolean furnaceForeignChecked;
    // 今サイクルで既にかまどへ投入済みの入力個数。load の入力不足判定を
    // 「持ち」ベースでなく(UNLOAD で持ちへ戻るため)本値で行う。plannedInputCount と比較する。
    // リセットは resetCyclePlan()。入力を持ち戻した時に減算。
    private int furnaceInputCommittedThisCycle;
    /**
     * Shared work list for two stages. In GATHER it holds containers with inputs or planned fuel;
     * in STORE it holds any usable container. It is sorted nearest first and consumed from the
     * front.
     */
    private final List<BlockPos> candidateChests = new ArrayList<>();
    /**
     * Container currently being approached; null means the next candidate should be picked.
     */
    @Nullable private BlockPos targetChest;
    /**
     * Chest whose lid this goal opened with a block event. It has to be closed through
     * closeOpenedChest, which beginState and cleanupWorld call.
     */
    @Nullable private BlockPos openedChestPos;
    /**
     * Ticks left before an opened chest counts as ready.
     */
    private int lidOpenCooldown;
    /**
     * Ticks spent approaching the current target. It is compared against the 400-tick give-up
     * limit and reset whenever the target changes.
     */
    private int approachTicks;
    /**
     * Protection area chosen by the last SCAN; here it is used only for the plan log label.
     */
    @Nullable private ProtectionArea workArea;
    /**
     * Positions given up on during this run: unreachable or busy furnaces and unreachable chests.
     * They are excluded from later scans and candidate lists until start clears them.
     */
    private final Set<BlockPos> unreachableThisRun = new HashSet<>();
    /**
     * Plain furnaces in the chosen area, sorted nearest first at SCAN time; MOVE_TO_FURNACE
     * consumes them from the front.
     */
    private final List<BlockPos> knownFurnaces = new ArrayList<>();
    /**
     * Item-handler blocks in the chosen area, minus furnaces and unreachable positions. They are
     * the source for GATHER candidates, the charcoal cap check and STORE's fallback destinations.
     */
    private final List<BlockPos> areaContainers = new ArrayList<>();
    /**
     * Furnace used this cycle. Together with furnaceIsTemp, it tells cleanup whether the block
     * must be emptied and picked up.
     */
    @Nullable private BlockPos furnacePos;
    private boolean furnaceIsTemp;
    /**
     * Ensures the placement animation delay starts only once per MOVE_TO_FURNACE entry, before the
     * temporary furnace is placed.
     */
    private boolean furnacePlacementDelayed;
    /**
     * Records fixtures this goal placed, so cleanupWorld can sweep any that normal recovery left
     * in the world.
     */
    private final PlacedFixtureTracker placedFixtures = new PlacedFixtureTracker();
    /**
     * Countdown and flag for the arm-swing pause that tickActionDelay runs before a temporary
     * furnace is placed or picked up.
     */
    private int actionDelayTicks;
    private boolean actionDelayActive;
    /**
     * Wait reasons already logged since the last confirmed plan or finished cycle, so repeated
     * WAIT loops log each outcome only once.
     */
    private final EnumSet<BaseWorkLog.Reason> announcedReasons =
            EnumSet.noneOf(BaseWorkLog.Reason.class);
    /**
     * Consecutive waits caused by failing to get a furnace (no material or no space), capped at 5.
     * It drives the growing wait in gotoWait and resets when SMELT starts or a cycle finishes.
     */
    private int furnaceSetupFailStreak;

    /**
     * Per-stage budgets in game ticks (20 per second), looked up by budgetFor. For example,
     * SMELT's 14,400 is 12 minutes, or 72 vanilla 200-tick cook times, and GATHER's 1,200 is one
     * minute.
     */
    private static final int SCAN_BUDGET_TICKS = 60;
    private static final int GATHER_BUDGET_TICKS = 1_200;
    private static final int MOVE_TO_FURNACE_BUDGET_TICKS = 400;
    private static final int SMELT_BUDGET_TICKS = 14_400;
    private static final int RECOVER_FURNACE_BUDGET_TICKS = 200;
    private static final int STORE_BUDGET_TICKS = 800;
    /**
     * Base wait before rescanning. Repeated furnace failures double it, up to
     * MAX_FURNACE_BACKOFF_TICKS: 100, 200, 400, 800, 1,600.
     */
    private static final int RESCAN_INTERVAL_TICKS = 100;
    private static final int MAX_FURNACE_BACKOFF_TICKS = 1_600;
    /**
     * Approach ticks after which a chest or furnace target is treated as unreachable.
     */
    private static final int PER_TARGET_APPROACH_GIVE_UP_TICKS = 400;
    /**
     * Ticks between sending the chest-open event and using the chest; placing or picking up a
     * temporary furnace takes twice this, 16 ticks.
     */
    private static final int LID_OPEN_DELAY_TICKS = 8;
    private static final int PLACE_FURNACE_ANIM_TICKS = LID_OPEN_DELAY_TICKS * 2;
    /**
     * Spacing between RUN checks; each check pulls output and refuels a stalled furnace if needed.
     */
    private static final int FURNACE_POLL_INTERVAL_TICKS = 20;
    private static final int SMELT_SWING_INTERVAL_TICKS = 24;
    /**
     * Cook time per item assumed when sizing fuel: the fuel must cover the input count × 200 burn
     * ticks.
     */
    private static final int VANILLA_COOK_TICKS = 200;
    /**
     * Slot indices of AbstractFurnaceBlockEntity: 0 is input, 1 is fuel, 2 is result.
     */
    private static final int FURNACE_SLOT_INPUT = 0;
    private static final int FURNACE_SLOT_FUEL = 1;
    private static final int FURNACE_SLOT_RESULT = 2;
    /**
     * Upper bound on the inputs planned and committed to the furnace in one cycle.
     */
    private static final int PER_CYCLE_INPUT_CAP = 64;
    // 大チェストのスロット数。木炭 cap はこの数×64 (=3,456)。
    private static final int LARGE_CHEST_SLOTS = 54;
    private static final double MOVE_SPEED = 1.0;
    /**
     * Arrival distance in blocks. Comparisons use its square, 6.25, against integer block-position
     * distances. An offset of (2,1,1), distSqr 6, counts as arrived; (2,2,0), distSqr 8, does not.
     */
    private static final double REACH = 2.5;
    /**
     * Blocks added above and below an area's Y range when scanning it for furnaces and containers.
     */
    private static final int SCAN_Y_MARGIN = 8;

    /**
     * Claims the movement and look flags, so other goals that need them cannot run at the same
     * time.
     */
    public BaseSmeltWorkGoal(CompanionEntity mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Runs only when the companion has the base role, base work is enabled, no craft order or
     * procurement is in progress, it is on the server, and either no work mode is active or base
     * smelt is. canContinueToUse applies the same test, so any change here ends the goal through
     * stop.
     */
    @Override
    public boolean canUse() {
        return mob.getRole() == CompanionRole.BASE
                && mob.isBaseWorkEnabled()
                && !mob.isCraftOrderActive()
                && !mob.isProcurementActive()
                && mob.level() instanceof ServerLevel
                && (!mob.isWorkModeActive() || mob.isBaseSmeltActive());
    }

    @Override
    public boolean canContinueToUse() {
        return mob.getRole() == CompanionRole.BASE
                && mob.isBaseWorkEnabled()
                && !mob.isCraftOrderActive()
                && !mob.isProcurementActive()
                && mob.level() instanceof ServerLevel
                && (!mob.isWorkModeActive() || mob.isBaseSmeltActive());
    }

    /**
     * Runs on every game tick, so the deadlines, lid delay and poll counters, which count calls,
     * stay in step with game time.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Switches into the base smelt work mode if needed, then clears every run and cycle field,
     * including the unreachable set and the fixture tracker. Each activation therefore starts a
     * fresh SCAN with a 60-tick deadline.
     */
    @Override
    public void start() {
        if (!mob.isBaseSmeltActive()) mob.startWorkMode(WorkMode.BASE_SMELT, null);
        this.state = SmeltState.SCAN;
        mob.setBaseWorkIdle(true);
        resetCyclePlan();
        candidateChests.clear();
        targetChest = null;
        openedChestPos = null;
        lidOpenCooldown = 0;
        approachTicks = 0;
        knownFurnaces.clear();
        areaContainers.clear();
        workArea = null;
        unreachableThisRun.clear();
        furnacePos = null;
        furnaceIsTemp = false;
        furnacePlacementDelayed = false;
        placedFixtures.clear();
        actionDelayTicks = 0;
        actionDelayActive = false;
        announcedReasons.clear();
        furnaceSetupFailStreak = 0;
        mob.getNavigation().stop();
        long gt = mob.level() instanceof ServerLevel l ? l.getGameTime() : 0L;
        this.stageDeadlineGameTime = gt + SCAN_BUDGET_TICKS;
        BaseWorkLog.logStep(
                gt, mob, "START", "ENTER", "", null);
    }

    /**
     * Clears everything tied to one cycle's plan, including the chosen furnace. Run-level data
     * (unreachable positions, known furnaces, area containers, chest candidates) survives.
     * tickScan calls it only after a plan is confirmed.
     */
    private void resetCyclePlan() {
        wantedInputs.clear();
        resultByInput.clear();
        includeLogs = true;
        plannedInputCount = 0;
        remainingInputWithdraw = 0;
        remainingFuelWithdraw = 0;
        fuelPlan.clear();
        withdrawnFuelItems.clear();
        producedOutputs.clear();
        depositItems.clear();
        storeChestsScanned = false;
        storeUsedDesignatedArea = false;
        convertedThisCycle = 0;
        smeltPhase = SmeltPhase.LOAD;
        furnacePollCooldown = 0;
        furnaceForeignChecked = false;
        furnaceInputCommittedThisCycle = 0;
        furnacePlacementDelayed = false;
        furnacePos = null;
        furnaceIsTemp = false;
    }

    /**
     * If the goal ends during SMELT, results and this cycle's inputs are first taken back from an
     * existing furnace; then cleanupWorld closes any chest and removes a temporary furnace. The
     * logged reason depends on what is active now: a craft order or organize work taking over,
     * base smelt still enabled (preempted by another goal), or otherwise a toggle-off or role
     * change.
     */
    @Override
    public void stop() {
        if (mob.level() instanceof ServerLevel level) {
            // 既存かまどの場合は出力と今サイクル投入分の入力をインベントリへ戻す。
            if (state == SmeltState.SMELT) unloadExistingFurnaceOnStop(level);
            cleanupWorld(level);
            long gt = level.getGameTime();
            BaseWorkLog.Reason reason;
            String detail;
            if (mob.isCraftOrderActive()) {
                reason = BaseWorkLog.Reason.INTERRUPTED;
                detail = "craft-order-took-over";
            } else if (mob.isOrganizeActive()) {
                reason = BaseWorkLog.Reason.INTERRUPTED;
                detail = "organize-took-over";
            } else if (mob.isBaseSmeltActive()
                    && mob.isBaseWorkEnabled()
                    && mob.getRole() == CompanionRole.BASE) {
                reason = BaseWorkLog.Reason.INTERRUPTED;
                detail = "goal-preempted";
            } else {
                reason = BaseWorkLog.Reason.DISABLED;
                detail = "toggle-off-or-role-change";
            }
            BaseWorkLog.logOutcome(
                    gt, mob, reason, detail);
        }
        // These are reset outside the server branch too, so the idle flag and approach distance
        // are cleared whenever the goal ends.
        mob.setBaseWorkIdle(false);
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    /**
     * Hands one tick to the current stage; each stage handler makes its own transitions.
     */
    @Override
    public void tick() {
        if (!(mob.level() instanceof ServerLevel level)) return;
        long gt = level.getGameTime();
        switch (state) {
            case SCAN -> tickScan(level, gt);
            case GATHER -> tickGather(level, gt);
            case MOVE_TO_FURNACE -> tickMoveToFurnace(level, gt);
            case SMELT -> tickSmelt(level, gt);
            case RECOVER_FURNACE -> tickRecoverFurnace(level, gt);
            case STORE -> tickStore(level, gt);
            case WAIT -> tickWait(level, gt);
        }
    }

    // ---------------------------------------------------------------- SCAN

    private void tickScan(ServerLevel level, long gt) {
        // Every confirmed protection area is scanned in full on each SCAN, and one is then chosen;
        // the other areas' stock is discarded.
        List<ProtectionArea> areas = ProtectionAreaSavedData.get(level).getConfirmedAreas();
        if (areas.isEmpty()) {
            gotoWait(level, gt, BaseWorkLog.Reason.SCAN_NO_AREA, "areas=0");
            return;
        }
        List<AreaScan> scans = new ArrayList<>();
        for (ProtectionArea area : areas) {
            AreaScan s = new AreaScan(area);
            scanArea(level, area, s.stock, s.furnaces, s.containers);
            scans.add(s);
        }
        AreaScan chosen = pickWorkArea(scans);
        knownFurnaces.clear();
        areaContainers.clear();
        if (chosen == null) {
            gotoWait(level, gt, BaseWorkLog.Reason.SCAN_NO_CHEST, "areas=" + areas.size());
            return;
        }
        workArea = chosen.area;
        // Copied so that merging the inventory below does not change the AreaScan's own stock map.
        Map<Item, Integer> areaStock = new HashMap<>(chosen.stock);
        // 自分のインベントリにある分類対象(OTHER 以外)のアイテムも区域在庫に合算する。
        SimpleContainer scanInv = mob.getInventory();
        // Only items the resolver classifies as something other than OTHER are added. For example,
        // 10 raw iron held plus 30 in chests gives 40 for planning.
        for (int i = 0; i < scanInv.getContainerSize(); i++) {
            ItemStack held = scanInv.getItem(i);
            if (!held.isEmpty()
                    && SmeltRecipeResolver.classify(held.getItem())
                            != SmeltRecipeResolver.Category.OTHER) {
                areaStock.merge(held.getItem(), held.getCount(), Integer::sum);
            }
        }
        // Positions marked unreachable earlier in this run are left out of both lists. The
        // emptiness test below still uses chosen.containers.
        for (BlockPos f : chosen.furnaces) {
            if (!unreachableThisRun.contains(f)) knownFurnaces.add(f);
        }
        for (BlockPos c : chosen.containers) {
            if (!unreachableThisRun.contains(c)) areaContainers.add(c);
        }
        sortByDistance(knownFurnaces);

        boolean anyContainer = !chosen.containers.isEmpty();
        if (!anyContainer) {
            gotoWait(level, gt, BaseWorkLog.Reason.SCAN_NO_CHEST, "areas=" + areas.size() + " chosen-empty");
            return;
        }
        // 原木の加工可否 = 木炭 cap に達していないか。
        boolean includeLogs = !isCharcoalCapReached(level, areaStock);
        // includeLogs is false once the charcoal cap holds, so logs are left out of the plan. If
        // that leaves the plan empty while logs are still in stock, the wait reason reports the
        // cap instead of nothing to smelt.
        List<SmeltRecipeResolver.PlanEntry> plan = SmeltRecipeResolver.buildPlan(level, areaStock, includeLogs);
        if (plan.isEmpty()) {
            boolean onlyLogsLeft = !includeLogs && areaStock.keySet().stream()
                    .anyMatch(it -> SmeltRecipeResolver.classify(it) == SmeltRecipeResolver.Category.LOG);
            gotoWait(level, gt, onlyLogsLeft
                            ? BaseWorkLog.Reason.CHARCOAL_CAP_REACHED : BaseWorkLog.Reason.NO_SMELTABLE,
                    "plan=0");
            return;
        }
        // 燃料リストのうち燃えるものだけを燃料候補にする。
        List<Item> listFuel = BaseSmeltFuelHelper.burnableOnly(
                FuelListSavedData.get(level).resolveItems());
        // Fuel that is also a planned input does not count toward having fuel, so a cycle does not
        // start by counting its own input as fuel.
        List<Item> usableFuel = new ArrayList<>(listFuel);
        for (SmeltRecipeResolver.PlanEntry pe : plan) usableFuel.remove(pe.input());
        if (!BaseSmeltFuelHelper.hasListFuel(mob.getInventory(), areaStock, usableFuel)) {
            gotoWait(level, gt, BaseWorkLog.Reason.NO_FUEL, "no listed fuel in area or inv");
            return;
        }
        // The plan is confirmed here. The previous cycle's plan state is cleared before the new
        // one is filled in, and the local includeLogs is copied into the field right after.
        resetCyclePlan();
        this.includeLogs = includeLogs;
        int totalAvail = 0;
        for (SmeltRecipeResolver.PlanEntry pe : plan) {
            wantedInputs.add(pe.input());
            resultByInput.put(pe.input(), pe.result());
            totalAvail += Math.max(0, pe.available());
        }
        // 既に手持ち(原料)がある場合は、その分を引いた不足量だけ区域から持ち込む。
        // 既存在庫も最大投入数(64)の算定に含める。
        int alreadyHeld = countMatchingInv(mob.getInventory(), wantedInputs);
        // Example: with 100 available and 10 held, planned is 64 and 54 are withdrawn. With 30
        // available and 40 held, planned is 30 and nothing is withdrawn. available() is floored at
        // 0, so a negative value cannot lower the total.
        plannedInputCount = Math.min(PER_CYCLE_INPUT_CAP, totalAvail);
        remainingInputWithdraw = Math.max(0, plannedInputCount - alreadyHeld);
        // 燃料 = 入力/8+2 個(最大16)。原料と重複しない燃料のみ。手持ちの燃料を差し引く。
        int plannedFuel = Math.min(16, plannedInputCount / 8 + 2);
        // The fuel target is planned/8 + 2 with integer division: 64 inputs need 10, 20 need 4, 1
        // needs 2. Held list fuel is subtracted, and the rest is spread over this priority list
        // with inputs removed.
        fuelPriority = new ArrayList<>(listFuel);
        fuelPriority.removeAll(wantedInputs);
        int fuelHeld = BaseSmeltFuelHelper.countListFuel(mob.getInventory(), fuelPriority);
        int fuelNeed = Math.max(0, plannedFuel - fuelHeld);
        fuelPlan.clear();
        // Takes the remaining need from each fuel in priority order, at most what the area and
        // inventory hold of it. A need of 10 with 6 coal and 20 charcoal listed in that order
        // gives coal 6 and charcoal 4.
        for (Item fi : fuelPriority) {
            if (fuelNeed <= 0) break;
            int take = Math.min(fuelNeed, areaStock.getOrDefault(fi, 0));
            if (take > 0) {
                fuelPlan.put(fi, take);
                fuelNeed -= take;
            }
        }
        remainingFuelWithdraw = fuelPlan.values().stream().mapToInt(Integer::intValue).sum();
        // Candidates depend on wantedInputs and fuelPlan, so this must run after both are filled.
        buildCandidateChests(level);
        BaseWorkLog.logStep(
                gt, mob, "SCAN", "PLAN",
                "area=" + areaLabel(workArea) + " inputs=" + wantedInputs.size()
                        + " planned=" + plannedInputCount
                        + " needInput=" + remainingInputWithdraw
                        + " needFuel=" + remainingFuelWithdraw
                        + " chests=" + candidateChests.size()
                        + " furnaces=" + knownFurnaces.size()
                        + " logsCap=" + !this.includeLogs, null);
        // A new plan resets which wait reasons have already been logged.
        announcedReasons.clear();
        // If nothing needs fetching, it goes straight to the furnace. If no container holds what
        // is missing but some input is held, it proceeds with what is held; otherwise it gathers.
        // alreadyHeld counts inputs only, so holding just fuel with no source chest leads to WAIT.
        if (remainingInputWithdraw <= 0 && remainingFuelWithdraw <= 0) {
            // 不足なし: 手持ちで精製へ進む。
            beginState(SmeltState.MOVE_TO_FURNACE, gt);
        } else if (candidateChests.isEmpty()) {
            if (alreadyHeld > 0) beginState(SmeltState.MOVE_TO_FURNACE, gt);
            else gotoWait(level, gt, BaseWorkLog.Reason.SCAN_NO_CHEST, "no source chest for inputs/fuel");
        } else {
            beginState(SmeltState.GATHER, gt);
        }
    }

    /** 区域の木炭が 3,456 個以上あり、かついずれかの大チェストが木炭で満杯か。 */
    private boolean isCharcoalCapReached(ServerLevel level, Map<Item, Integer> areaStock) {
        // Exits early below 54 × 64 = 3,456 charcoal. Above that, only double chests among the
        // area containers are examined, each pair once.
        int areaCharcoal = areaStock.getOrDefault(Items.CHARCOAL, 0);
        if (areaCharcoal < LARGE_CHEST_SLOTS * 64) return false;
        Set<Long> evaluated = new HashSet<>();
        for (BlockPos pos : areaContainers) {
            // evaluated holds the packed positions of both halves, so the partner half later in
            // the list is skipped.
            if (!level.isLoaded(pos) || !evaluated.add(pos.asLong())) continue;
            BlockState st = level.getBlockState(pos);
            if (!(st.getBlock() instanceof ChestBlock) || !st.hasProperty(ChestBlock.TYPE)
                    || st.getValue(ChestBlock.TYPE) == ChestType.SINGLE) continue;
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(st));
            evaluated.add(other.asLong());
            // If the handler at one half exposes at least 54 slots, that handler alone decides.
            // Otherwise both halves are fetched, and each must be full.
            IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (h != null && h.getSlots() >= LARGE_CHEST_SLOTS) {
                if (handlerAllCharcoalFull(h)) return true;
                continue;
            }
            // 半分ずつしか見えない場合は両側とも満杯か
            IItemHandler h2 = level.getCapability(Capabilities.ItemHandler.BLOCK, other, null);
            if (handlerAllCharcoalFull(h) && handlerAllCharcoalFull(h2)) return true;
        }
        return false;
    }

    /**
     * True only when there is at least one slot and every slot holds charcoal at its maximum stack
     * size; a single empty or partial slot makes it false.
     */
    private static boolean handlerAllCharcoalFull(@Nullable IItemHandler h) {
        if (h == null || h.getSlots() == 0) return false;
        for (int slot = 0; slot < h.getSlots(); slot++) {
            ItemStack s = h.getStackInSlot(slot);
            if (s.isEmpty() || !s.is(Items.CHARCOAL) || s.getCount() < s.getMaxStackSize()) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- GATHER

    private void tickGather(ServerLevel level, long gt) {
        // On deadline, gathering ends with whatever has been collected so far.
        if (gt >= stageDeadlineGameTime) {
            gatherDone(level, gt, "deadline");
            return;
        }
        if (remainingInputWithdraw <= 0 && remainingFuelWithdraw <= 0) {
            beginState(SmeltState.MOVE_TO_FURNACE, gt);
            return;
        }
        // A null target, or one in an unloaded chunk, is replaced by the nearest remaining
        // candidate with a fresh approach count.
        if (targetChest == null || !level.isLoaded(targetChest)) {
            targetChest = nextCandidate();
            approachTicks = 0;
            if (targetChest == null) {
                gatherDone(level, gt, "chests-exhausted");
                return;
            }
        }
        BlockPos pos = targetChest;
        // Both failure outcomes remove the chest from the candidate list; GIVE_UP_THIS_CHEST has
        // already marked it unreachable for the run.
        switch (approachAndOpenChest(level, pos)) {
            case WALKING -> { }
            case CONTAINER_GONE, GIVE_UP_THIS_CHEST -> dropCurrentCandidate();
            case READY -> {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler == null) {
                    dropCurrentCandidate();
                    return;
                }
                // 原料引き出し
                if (remainingInputWithdraw > 0) {
                    // Takes any mix of planned inputs up to the remaining need. A result of -1
                    // means the inventory overflowed, which closes the chest and sends the goal to
                    // WAIT.
                    int got = withdrawUpTo(handler,
                            s -> wantedInputs.contains(s.getItem()),
                            remainingInputWithdraw, null);
                    if (got < 0) {
                        closeOpenedChest(level);
                        gotoWait(level, gt, BaseWorkLog.Reason.INVENTORY_FULL, "withdraw-input");
                        return;
                    }
                    if (got > 0) {
                        remainingInputWithdraw -= got;
                        BaseWorkLog.logStep(
                                gt, mob, "GATHER", "WITHDRAW_INPUT",
                                "+" + got + " chest=" + pos.toShortString(), null);
                    }
                }
                // 燃料引き出し
                if (remainingFuelWithdraw > 0) {
                    // Walks fuelPlan in priority order, taking each fuel up to its remaining
                    // planned amount from this chest and recording the kinds taken for STORE.
                    int gotTotal = 0;
                    for (Map.Entry<Item, Integer> fe : fuelPlan.entrySet()) {
                        if (fe.getValue() <= 0) continue;
                        Item fuelItem = fe.getKey();
                        int got = withdrawUpTo(handler, s -> s.is(fuelItem),
                                fe.getValue(), withdrawnFuelItems);
                        if (got < 0) {
                            closeOpenedChest(level);
                            gotoWait(level, gt, BaseWorkLog.Reason.INVENTORY_FULL, "withdraw-fuel");
                            return;
                        }
                        if (got > 0) {
                            fe.setValue(fe.getValue() - got);
                            gotTotal += got;
                        }
                    }
                    if (gotTotal > 0) {
                        remainingFuelWithdraw -= gotTotal;
                        BaseWorkLog.logStep(
                                gt, mob, "GATHER", "WITHDRAW_FUEL",
                                "+" + gotTotal + " chest=" + pos.toShortString(), null);
                    }
                }
                // Each chest is visited once. If a need is still open after taking what it had,
                // the chest is dropped and the next nearest is tried.
                closeOpenedChest(level);
                if (remainingInputWithdraw <= 0 && remainingFuelWithdraw <= 0) {
                    beginState(SmeltState.MOVE_TO_FURNACE, gt);
                } else {
                    dropCurrentCandidate();
                }
            }
        }
    }

    /**
     * Ends gathering early, on deadline or when chests run out. With no input held, the cycle
     * waits. Otherwise the plan shrinks to what is held (planned 64 with 20 held becomes 20), so
     * the committed-input cap matches what can be loaded.
     */
    private void gatherDone(ServerLevel level, long gt, String detail) {
        int haveInput = countMatchingInv(mob.getInventory(), wantedInputs);
        BaseWorkLog.logStep(
                gt, mob, "GATHER", "DONE", detail + " haveInput=" + haveInput, null);
        if (haveInput <= 0) {
            gotoWait(level, gt, BaseWorkLog.Reason.NO_SMELTABLE, "gather-" + detail);
            return;
        }
        plannedInputCount = Math.min(plannedInputCount, Math.max(1, haveInput));
        beginState(SmeltState.MOVE_TO_FURNACE, gt);
    }

    // -------------------------------------------------------- MOVE_TO_FURNACE

    private void tickMoveToFurnace(ServerLevel level, long gt) {
        // furnacePos が既に決まっていればそのまま精製へ。
        if (furnacePos != null && level.getBlockState(furnacePos).is(Blocks.FURNACE)) {
            // Skips the search when furnacePos is already set and the block there is still a plain
            // furnace.
            beginState(SmeltState.SMELT, gt);
            return;
        }
        // 近い順に既存かまどを試す
        while (!knownFurnaces.isEmpty()) {
            // Tries the nearest known furnace first. Entries that are no longer furnaces are
            // removed, and unreachable ones are banned for the run. It returns while walking, so
            // only removals let the loop advance within one tick.
            BlockPos f = knownFurnaces.get(0);
            if (!level.getBlockState(f).is(Blocks.FURNACE)) {
                knownFurnaces.remove(0);
                approachTicks = 0;
                continue;
            }
            switch (walkTo(level, f)) {
                case WALKING -> { return; }
                case ARRIVED -> {
                    furnacePos = f;
                    furnaceIsTemp = false;
                    BaseWorkLog.logStep(
                            gt, mob, "MOVE_TO_FURNACE", "EXISTING", f.toShortString(), null);
                    beginState(SmeltState.SMELT, gt);
                    return;
                }
                case UNREACHABLE -> {
                    unreachableThisRun.add(f.immutable());
                    BaseWorkLog.logStep(
                            gt, mob, "MOVE_TO_FURNACE", "EXISTING_UNREACHABLE", f.toShortString(),
                            BaseWorkLog.Reason.UNREACHABLE);
                    knownFurnaces.remove(0);
                    approachTicks = 0;
                }
            }
        }
        // 既存なし → 一時かまどを設置
        if (gt >= stageDeadlineGameTime) {
            // The stage deadline limits only the fallback to a temporary furnace; walking to an
            // existing furnace is limited by walkTo's 400-tick give-up.
            gotoWait(level, gt, BaseWorkLog.Reason.FURNACE_NO_SPACE, "move-deadline");
            return;
        }
        // Before placing, the mob stands and swings for 16 ticks. tickActionDelay returns true 15
        // times and lets placement happen on the 16th call.
        if (!furnacePlacementDelayed) {
            furnacePlacementDelayed = true;
            beginActionDelay(PLACE_FURNACE_ANIM_TICKS);
        }
        if (tickActionDelay(mob.blockPosition())) return;
        var placed = CraftingSiteHelper.tryPlaceFixtureFromStock(
                level, mob, Blocks.FURNACE, true);
        // Placement failures become wait reasons. The two furnace reasons (no material, no space)
        // feed the growing backoff in gotoWait; inventory-full does not.
        if (!placed.ok()) {
            BaseWorkLog.Reason r = switch (placed.failReason()) {
                case "no-material" -> BaseWorkLog.Reason.FURNACE_NO_MATERIAL;
                case "inv-full" -> BaseWorkLog.Reason.INVENTORY_FULL;
                default -> BaseWorkLog.Reason.FURNACE_NO_SPACE;
            };
            gotoWait(level, gt, r, placed.failReason());
            return;
        }
        // The temporary furnace is tracked, so cleanup can remove it even if RECOVER_FURNACE never
        // runs.
        furnacePos = placed.pos();
        furnaceIsTemp = true;
        placedFixtures.track(placed.pos(), Blocks.FURNACE);
        BaseWorkLog.logStep(
                gt, mob, "MOVE_TO_FURNACE", "TEMP", placed.pos().toShortString(), null);
        beginState(SmeltState.SMELT, gt);
    }

    // ---------------------------------------------------------------- SMELT

    private void tickSmelt(ServerLevel level, long gt) {
        // If the furnace disappears mid-smelt, the goal moves on to RECOVER_FURNACE and then STORE
        // with whatever was collected.
        AbstractFurnaceBlockEntity fbe = furnaceEntity(level);
        if (fbe == null) {
            BaseWorkLog.logStep(
                    gt, mob, "SMELT", "FURNACE_MISSING", String.valueOf(furnacePos),
                    BaseWorkLog.Reason.INTERRUPTED);
            beginState(SmeltState.RECOVER_FURNACE, gt);
            return;
        }
        // 初回に他の中身が入っていないか判定し、入っていればこのかまどは使わない。
        if (!furnaceForeignChecked) {
            // Runs once per SMELT entry, before anything is loaded. A furnace found busy is banned
            // for the run and removed from the known list, and the search resumes with the next
            // furnace.
            furnaceForeignChecked = true;
            if (furnaceHasForeignContent(fbe)) {
                unreachableThisRun.add(furnacePos.immutable());
                knownFurnaces.remove(furnacePos);
                BaseWorkLog.logStep(
                        gt, mob, "SMELT", "FURNACE_BUSY", furnacePos.toShortString(),
                        BaseWorkLog.Reason.FURNACE_BUSY);
                furnacePos = null;
                beginState(SmeltState.MOVE_TO_FURNACE, gt);
                return;
            }
        }
        // The mob stays put facing the furnace while the sub-phase runs; the deadline flag is
        // passed in so each phase can react to it.
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(
                furnacePos.getX() + 0.5, furnacePos.getY() + 0.5, furnacePos.getZ() + 0.5);
        boolean deadline = gt >= stageDeadlineGameTime;
        switch (smeltPhase) {
            case LOAD -> loadFurnace(level, gt, fbe, deadline);
            case RUN -> runFurnace(level, gt, fbe, deadline);
            case UNLOAD -> unloadFurnace(level, gt, fbe);
        }
    }

    /**
     * Returns null unless furnacePos is set, the block is still a plain furnace and its block
     * entity is a furnace entity.
     */
    @Nullable
    private AbstractFurnaceBlockEntity furnaceEntity(ServerLevel level) {
        if (furnacePos == null || !level.getBlockState(furnacePos).is(Blocks.FURNACE)) return null;
        return level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity f ? f : null;
    }

    /**
     * Reads the LIT property of the block state; false if the state does not have it.
     */
    private boolean furnaceLit(ServerLevel level) {
        BlockState st = level.getBlockState(furnacePos);
        return st.hasProperty(AbstractFurnaceBlock.LIT) && st.getValue(AbstractFurnaceBlock.LIT);
    }

    /** 使用中/外部物混入の判定。 */
    private boolean furnaceHasForeignContent(AbstractFurnaceBlockEntity fbe) {
        // Only two things count as foreign: an input-slot item that is not a planned input, or a
        // result that is none of this cycle's expected result kinds. The fuel slot is not checked.
        ItemStack in = fbe.getItem(FURNACE_SLOT_INPUT);
        if (!in.isEmpty() && !wantedInputs.contains(in.getItem())) return true;
        ItemStack out = fbe.getItem(FURNACE_SLOT_RESULT);
        if (!out.isEmpty()) {
            // 本サイクルの結果品以外なら外部物扱い
            boolean ours = resultByInput.values().stream()
                    .anyMatch(r -> r.is(out.getItem()));
            return !ours;
        }
        return false;
    }

    /** インベントリにある原料の最初の1種(入力スロット用)。 */
    @Nullable
    private Item firstWantedInInv(SimpleContainer inv) {
        // Iterates a HashSet, so with several kinds held, which one is chosen first is not in a
        // fixed order; only one kind occupies the input slot at a time.
        for (Item it : wantedInputs) if (countItem(inv, it) > 0) return it;
        return null;
    }

    /**
     * Moves at most one input kind per call, tops up fuel, then switches to RUN. It goes to UNLOAD
     * instead on deadline, when the input slot ends up empty, or when there is no fuel and the
     * furnace is unlit.
     */
    private void loadFurnace(ServerLevel level, long gt,
            AbstractFurnaceBlockEntity fbe, boolean deadline) {
        if (deadline) {
            smeltPhase = SmeltPhase.UNLOAD;
            return;
        }
        SimpleContainer inv = mob.getInventory();
        // 入力は今サイクルの投入済み個数(furnaceInputCommittedThisCycle)と plannedInputCount で
        // 判定する(手持ち数は UNLOAD で戻るため使わない)。その余力の範囲でだけ持ちから足し込み、
        // 最大 64 個に固定する。
        int committedCap = Math.min(plannedInputCount, PER_CYCLE_INPUT_CAP);
        // Example: planned 64 with 40 already committed allows 24 more. The amount is also limited
        // by free room in the slot and by what the inventory holds.
        int inputBudget = committedCap - furnaceInputCommittedThisCycle;
        int movedInput = 0;
        ItemStack inSlot = fbe.getItem(FURNACE_SLOT_INPUT);
        int inSlotMax = inSlot.isEmpty() ? 64 : inSlot.getMaxStackSize();
        if (inputBudget > 0 && inSlot.getCount() < inSlotMax) {
            // An occupied input slot is topped up only with its own kind; an empty one takes the
            // first held planned input.
            Item pick = inSlot.isEmpty() ? firstWantedInInv(inv) : inSlot.getItem();
            if (pick != null && wantedInputs.contains(pick)) {
                int room = inSlotMax - inSlot.getCount();
                int want = Math.min(Math.min(room, inputBudget), countItem(inv, pick));
                if (want > 0) {
                    removeItem(inv, pick, want);
                    ItemStack cur = fbe.getItem(FURNACE_SLOT_INPUT);
                    if (cur.isEmpty()) fbe.setItem(FURNACE_SLOT_INPUT, new ItemStack(pick, want));
                    else cur.grow(want);
                    // Only items actually moved count as committed; UNLOAD and the stop path
                    // subtract whatever comes back.
                    furnaceInputCommittedThisCycle += want;
                    movedInput = want;
                }
            }
        }
        ItemStack nowIn = fbe.getItem(FURNACE_SLOT_INPUT);
        if (nowIn.isEmpty()) {
            smeltPhase = SmeltPhase.UNLOAD; // 入力なし = 投入すべき原料が無い
            return;
        }
        // 燃料: 入力数×200 tick 分を賄うまで補充する。
        int movedFuel = topUpFurnaceFuel(inv, fbe,
                nowIn.getCount() * VANILLA_COOK_TICKS);
        // A lit furnace with an empty fuel slot still goes on to RUN, because it is already
        // burning.
        ItemStack nowFuel = fbe.getItem(FURNACE_SLOT_FUEL);
        if (nowFuel.isEmpty() && !furnaceLit(level)) {
            // 燃料枠が空で点火もしていない → 燃料なしで UNLOAD
            BaseWorkLog.logStep(
                    gt, mob, "SMELT", "LOAD_NO_FUEL",
                    "in=" + nowIn.getCount(), BaseWorkLog.Reason.NO_FUEL);
            smeltPhase = SmeltPhase.UNLOAD;
            return;
        }
        // Marks the block entity changed after the direct slot edits so the new contents are
        // saved.
        fbe.setChanged();
        smeltPhase = SmeltPhase.RUN;
        furnacePollCooldown = FURNACE_POLL_INTERVAL_TICKS;
        BaseWorkLog.logStep(
                gt, mob, "SMELT", "LOAD",
                "in=" + nowIn.getCount() + " +input=" + movedInput
                        + " +fuel=" + movedFuel
                        + " committed=" + furnaceInputCommittedThisCycle, null);
    }

    /** 燃料枠に入っている非燃料をインベントリへ回収する。 */
    private void reclaimNonFuelFromFurnace(AbstractFurnaceBlockEntity fbe) {
        // Moves anything in the fuel slot that the helper does not treat as fuel into the
        // inventory, and records its kind, so STORE puts it away.
        ItemStack fuel = fbe.getItem(FURNACE_SLOT_FUEL);
        if (!fuel.isEmpty() && !BaseSmeltFuelHelper.isFuel(fuel)) {
            addOrDrop(fuel.getItem(), fuel.getCount());
            withdrawnFuelItems.add(fuel.getItem());
            fbe.setItem(FURNACE_SLOT_FUEL, ItemStack.EMPTY);
            fbe.setChanged();
        }
    }

    /** 加工に要する燃焼ティックを燃料で賄う。燃料枠の既存分を燃焼ティック数として計上し、
     *  不足分だけ手持ちの燃料を投入する。戻り値は新規投入した個数。 */
    private int topUpFurnaceFuel(SimpleContainer inv, AbstractFurnaceBlockEntity fbe,
                                 int neededTicks) {
        // Loops at most 64 times. Each pass re-reads the fuel slot, converts its contents into
        // burn ticks, and adds enough of one fuel kind to cover the rest. With a fuel worth 1,600
        // ticks per item, 20 inputs need 4,000 ticks: an empty slot gets ceil(4000/1600) = 3
        // items, and a slot holding 2 (3,200 ticks) gets 1 more.
        reclaimNonFuelFromFurnace(fbe);
        int moved = 0;
        for (int guard = 0; guard < 64; guard++) {
            ItemStack fuelSlot = fbe.getItem(FURNACE_SLOT_FUEL);
            // 燃料枠の既存分を燃焼ティック数に換算
            int haveTicks = fuelSlot.isEmpty()
                    ? 0 : fuelSlot.getCount() * BaseSmeltFuelHelper.burnTicks(fuelSlot);
            // Stops once the slot covers the need or holds a full stack.
            if (haveTicks >= neededTicks) break;
            int maxStack = fuelSlot.isEmpty() ? 64 : fuelSlot.getMaxStackSize();
            if (!fuelSlot.isEmpty() && fuelSlot.getCount() >= maxStack) break;
            // 枠に燃料があればそのアイテムを継続、空なら燃料リストの優先順で選ぶ
            Item fuelItem;
            // Keeps the slot's current fuel kind, since one slot holds one kind. A fuel is chosen
            // from the list, in priority order and without planned inputs, only when the slot is
            // empty.
            if (!fuelSlot.isEmpty()) fuelItem = fuelSlot.getItem();
            else if (mob.level() instanceof ServerLevel sl) {
                List<Item> prio = new ArrayList<>(BaseSmeltFuelHelper.burnableOnly(
                        FuelListSavedData.get(sl).resolveItems()));
                prio.removeAll(wantedInputs);
                fuelItem = BaseSmeltFuelHelper.pickListFuelItem(inv, prio);
            } else fuelItem = null;
            // No choice, zero burn time, or none of it held ends the loop. A returned count of 0
            // is read by callers as no fuel added.
            if (fuelItem == null) break;
            int per = BaseSmeltFuelHelper.burnTicks(new ItemStack(fuelItem));
            int invHave = countItem(inv, fuelItem);
            if (per <= 0 || invHave <= 0) break;
            int deficit = neededTicks - haveTicks;
            // Ceiling division, with at least one item. For example, a deficit of 800 at 1,600 per
            // item gives (800 + 1599) / 1600 = 1.
            int wantByNeed = Math.max(1, (deficit + per - 1) / per);
            int room = maxStack - (fuelSlot.isEmpty() ? 0 : fuelSlot.getCount());
            int take = Math.min(Math.min(wantByNeed, room), invHave);
            if (take <= 0) break;
            removeItem(inv, fuelItem, take);
            ItemStack cur = fbe.getItem(FURNACE_SLOT_FUEL);
            if (cur.isEmpty()) fbe.setItem(FURNACE_SLOT_FUEL, new ItemStack(fuelItem, take));
            else cur.grow(take);
            moved += take;
        }
        return moved;
    }

    /**
     * Every 21st call, RUN collects output, then either goes back to LOAD to add more input, moves
     * to UNLOAD when done, or refuels a stalled furnace. It swings the arm when game time is a
     * multiple of 24.
     */
    private void runFurnace(ServerLevel level, long gt,
            AbstractFurnaceBlockEntity fbe, boolean deadline) {
        if (gt % SMELT_SWING_INTERVAL_TICKS == 0 && mob.getAttackAnim(1f) <= 0f) {
            mob.swing(InteractionHand.MAIN_HAND);
        }
        if (deadline) {
            // 締切: 加工を続けず UNLOAD で現状を回収する。
            BaseWorkLog.logStep(
                    gt, mob, "SMELT", "DEADLINE",
                    "converted=" + convertedThisCycle, null);
            smeltPhase = SmeltPhase.UNLOAD;
            return;
        }
        // Post-decrement: after being set to 20, it skips 20 calls and polls on the 21st.
        if (furnacePollCooldown-- > 0) return;
        furnacePollCooldown = FURNACE_POLL_INTERVAL_TICKS;
        // 出力回収 → インベントリ
        int pulled = pullFurnaceResult(fbe);
        if (pulled > 0) {
            convertedThisCycle += pulled;
            BaseWorkLog.logStep(
                    gt, mob, "SMELT", "COLLECT", "+" + pulled + " total=" + convertedThisCycle, null);
        }
        SimpleContainer inv = mob.getInventory();
        ItemStack in = fbe.getItem(FURNACE_SLOT_INPUT);
        // 原料が手持ちにあり投入余力があれば LOAD へ戻して継ぎ足す(判定は投入済み個数ベース)
        int committedCap = Math.min(plannedInputCount, PER_CYCLE_INPUT_CAP);
        // More input can be loaded only if some planned input is still held and fewer than
        // min(planned, 64) items have been committed.
        boolean canLoadMore = firstWantedInInv(inv) != null
                && furnaceInputCommittedThisCycle < committedCap;
        // Input and result both empty means every loaded item was smelted and collected; the next
        // step is either a reload or the end of the cycle.
        if (in.isEmpty() && fbe.getItem(FURNACE_SLOT_RESULT).isEmpty()) {
            if (canLoadMore) smeltPhase = SmeltPhase.LOAD;
            else {
                BaseWorkLog.logStep(
                        gt, mob, "SMELT", "END",
                        "converted=" + convertedThisCycle + " out=" + producedOutputs, null);
                smeltPhase = SmeltPhase.UNLOAD; // 全量処理完了
            }
            return;
        }
        // 燃料切れ検知: 入力残り・未点火・燃料枠に燃料なし → その場で補充し、できなければ UNLOAD
        if (!in.isEmpty() && !furnaceLit(level)
                && !BaseSmeltFuelHelper.isFuel(fbe.getItem(FURNACE_SLOT_FUEL))) {
            // Refuels only when input remains, the furnace is not lit and the fuel slot holds no
            // fuel. If nothing could be added, UNLOAD takes back the unsmelted input.
            int moved = topUpFurnaceFuel(inv, fbe, in.getCount() * VANILLA_COOK_TICKS);
            if (moved > 0) {
                fbe.setChanged();  // RUN のまま継続
            } else {
                BaseWorkLog.logStep(
                        gt, mob, "SMELT", "RUN_NO_FUEL",
                        "in=" + in.getCount(), BaseWorkLog.Reason.NO_FUEL);
                smeltPhase = SmeltPhase.UNLOAD;
            }
        }
    }

    /**
     * Moves the whole result stack into the inventory (overflow is spawned at the mob), adds it to
     * producedOutputs, and records a SMELTED activity under the item's registry id.
     */
    private int pullFurnaceResult(AbstractFurnaceBlockEntity fbe) {
        ItemStack out = fbe.getItem(FURNACE_SLOT_RESULT);
        if (out.isEmpty()) return 0;
        int n = out.getCount();
        Item item = out.getItem();
        addOrDrop(item, n);
        producedOutputs.merge(item, n, Integer::sum);
        mob.recordActivity(ActivityLog.Kind.SMELTED,
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString(), n);
        fbe.setItem(FURNACE_SLOT_RESULT, ItemStack.EMPTY);
        fbe.setChanged();
        return n;
    }

    /**
     * Empties the furnace for this cycle: results go to the inventory, remaining input comes back
     * with the committed count lowered, and non-fuel is reclaimed. Fuel is taken back only from a
     * temporary furnace. It ends by entering RECOVER_FURNACE.
     */
    private void unloadFurnace(ServerLevel level, long gt, AbstractFurnaceBlockEntity fbe) {
        // 出力を回収
        pullFurnaceResult(fbe);
        // 未処理の入力を持ち戻す
        ItemStack in = fbe.getItem(FURNACE_SLOT_INPUT);
        int inBack = 0;
        if (!in.isEmpty()) {
            inBack = in.getCount();
            addOrDrop(in.getItem(), inBack);
            // 戻した分は今サイクルの投入累計から除く。
            furnaceInputCommittedThisCycle = Math.max(0, furnaceInputCommittedThisCycle - inBack);
            fbe.setItem(FURNACE_SLOT_INPUT, ItemStack.EMPTY);
        }
        // 燃料枠の非燃料を回収する。
        reclaimNonFuelFromFurnace(fbe);
        ItemStack fuel = fbe.getItem(FURNACE_SLOT_FUEL);
        int fuelBack = 0;
        if (!fuel.isEmpty()) {
            // 一時かまどの燃料は全量回収し、既存かまどの燃料は残す。
            fuelBack = furnaceIsTemp ? fuel.getCount() : 0;
            // Fuel in an existing furnace stays in place, so fuelBack remains 0 in that case.
            if (fuelBack > 0) {
                addOrDrop(fuel.getItem(), fuelBack);
                withdrawnFuelItems.add(fuel.getItem());
                fuel.shrink(fuelBack);
                if (fuel.isEmpty()) fbe.setItem(FURNACE_SLOT_FUEL, ItemStack.EMPTY);
            }
        }
        fbe.setChanged();
        BaseWorkLog.logStep(
                gt, mob, "SMELT", "UNLOAD",
                "converted=" + convertedThisCycle + " inBack=" + inBack
                        + " fuelBack=" + fuelBack
                        + " out=" + producedOutputs, null);
        beginState(SmeltState.RECOVER_FURNACE, gt);
    }

    // ------------------------------------------------------- RECOVER_FURNACE

    private void tickRecoverFurnace(ServerLevel level, long gt) {
        // Only a temporary furnace needs recovery; for an existing furnace this stage passes
        // straight to STORE. The 16-tick delay started by beginState runs first. After the
        // 200-tick deadline, the furnace is emptied and removed without waiting for the delay.
        if (furnaceIsTemp && furnacePos != null) {
            if (gt >= stageDeadlineGameTime) {
                // 締切: 中身ごと即時回収して STORE へ。
                recoverTempFurnaceIfAny(level);
                beginState(SmeltState.STORE, gt);
                return;
            }
            if (tickActionDelay(furnacePos)) return;
            // furnacePos is cleared whether or not pick-up succeeded. A furnace left behind stays
            // in placedFixtures for the next cleanupWorld sweep.
            boolean ok = CraftingSiteHelper.recoverFixture(
                    level, mob, furnacePos, Blocks.FURNACE);
            if (ok) {
                placedFixtures.untrack(furnacePos);
                BaseWorkLog.logStep(
                        gt, mob, "RECOVER_FURNACE", "DONE", furnacePos.toShortString(), null);
            } else {
                BaseWorkLog.logStep(
                        gt, mob, "RECOVER_FURNACE", "LEFT_BEHIND", furnacePos.toShortString(),
                        BaseWorkLog.Reason.INTERRUPTED);
            }
            furnacePos = null;
            furnaceIsTemp = false;
            beginState(SmeltState.STORE, gt);
            return;
        }
        beginState(SmeltState.STORE, gt);
    }

    // ---------------------------------------------------------------- STORE

    private void tickStore(ServerLevel level, long gt) {
        // On the first STORE tick it picks destinations once, from the storage area if it has
        // containers or from the work area otherwise. It deposits this cycle's outputs, every
        // planned input kind and the fuel kinds this goal moved. Later ticks walk to the nearest
        // destination and deposit; overflow moves on to the next one, and running out of
        // containers or time drops the rest at the mob.
        SimpleContainer inv = mob.getInventory();
        if (!storeChestsScanned) {
            storeChestsScanned = true;
            candidateChests.clear();
            buildStoreContainers(level);
            depositItems.clear();
            depositItems.addAll(producedOutputs.keySet());
            depositItems.addAll(wantedInputs);
            depositItems.addAll(withdrawnFuelItems);
            BaseWorkLog.logStep(
                    gt, mob, "STORE", "SCAN",
                    "chests=" + candidateChests.size() + " items=" + depositItems.size()
                            + " dest=" + (storeUsedDesignatedArea ? "designated" : "area"), null);
            // With nothing to deposit, the cycle just finishes. With items but no destination,
            // they are dropped here.
            if (candidateChests.isEmpty() || depositItems.isEmpty()) {
                if (!depositItems.isEmpty()) dropAllAtFeet(depositItems);
                finishCycle(level, gt, "no-destination-dropped");
                return;
            }
        }
        // Checked every tick, so inventory changes made elsewhere can also end the stage.
        if (countMatchingInv(inv, depositItems) <= 0) {
            finishCycle(level, gt, "stored");
            return;
        }
        if (targetChest == null || !level.isLoaded(targetChest)) {
            targetChest = nextCandidate();
            approachTicks = 0;
            if (targetChest == null) {
                dropAllAtFeet(depositItems); // 格納先が尽きたら残りは足元に落とす
                BaseWorkLog.logStep(
                        gt, mob, "STORE", "CHESTS_FULL", "dropped-remainder", null);
                finishCycle(level, gt, "chests-full-dropped");
                return;
            }
        }
        // The deadline is checked only after a target exists, so running out of candidates is
        // reported as chests full, not as a deadline.
        if (gt >= stageDeadlineGameTime) {
            dropAllAtFeet(depositItems);
            BaseWorkLog.logStep(
                    gt, mob, "STORE", "DEADLINE", "dropped-remainder", BaseWorkLog.Reason.UNREACHABLE);
            finishCycle(level, gt, "deadline-dropped");
            return;
        }
        BlockPos pos = targetChest;
        switch (approachAndOpenChest(level, pos)) {
            case WALKING -> { }
            case CONTAINER_GONE, GIVE_UP_THIS_CHEST -> dropCurrentCandidate();
            case READY -> {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler == null) {
                    dropCurrentCandidate();
                    return;
                }
                int stored = depositMatching(handler, depositItems);
                if (stored > 0) {
                    BaseWorkLog.logStep(
                            gt, mob, "STORE", "DEPOSIT", "+" + stored + " chest=" + pos.toShortString(),
                            null);
                }
                closeOpenedChest(level);
                if (countMatchingInv(inv, depositItems) <= 0) {
                    finishCycle(level, gt, "stored");
                } else {
                    dropCurrentCandidate(); // 溢れ ⇒ 次のチェストへ
                }
            }
        }
    }

    /**
     * Logs the cycle, clears the logged reasons and the furnace failure streak, and enters SCAN
     * without a wait, so the next cycle starts on the next tick.
     */
    private void finishCycle(ServerLevel level, long gt, String detail) {
        BaseWorkLog.logOutcome(
                gt, mob, BaseWorkLog.Reason.CYCLE_DONE,
                "converted=" + convertedThisCycle + " out=" + producedOutputs + " " + detail);
        announcedReasons.clear();
        furnaceSetupFailStreak = 0;
        closeOpenedChest(level);
        beginState(SmeltState.SCAN, gt);
    }

    // ---------------------------------------------------------------- WAIT

    private void tickWait(ServerLevel level, long gt) {
        // 待機中は止まってかまどの方を向き、時間が来たら再 SCAN。
        mob.getNavigation().stop();
        // Faces the furnace only while furnacePos is still set; the cleanup in gotoWait clears it
        // for a temporary furnace.
        if (furnacePos != null) {
            mob.getLookControl().setLookAt(
                    furnacePos.getX() + 0.5, furnacePos.getY() + 0.5, furnacePos.getZ() + 0.5);
        }
        if (gt >= waitUntilGameTime) beginState(SmeltState.SCAN, gt);
    }

    // ---------------------------------------------------------------- common

    private void gotoWait(ServerLevel level, long gt, BaseWorkLog.Reason reason, String detail) {
        // EnumSet.add returns false for a reason already logged, which keeps repeated waits for
        // the same cause out of the log.
        if (announcedReasons.add(reason)) {
            BaseWorkLog.logOutcome(gt, mob, reason, detail);
        }
        // Leaving any stage for WAIT first closes a chest, recovers a temporary furnace with its
        // contents, and sweeps tracked fixtures.
        cleanupWorld(level);
        state = SmeltState.WAIT;
        mob.setBaseWorkIdle(true);
        long wait = RESCAN_INTERVAL_TICKS;
        if (reason == BaseWorkLog.Reason.FURNACE_NO_MATERIAL
                || reason == BaseWorkLog.Reason.FURNACE_NO_SPACE) {
            // かまどの確保に続けて失敗したら待機を倍々に延ばす(上限 MAX_FURNACE_BACKOFF_TICKS)。
            // かまどを確保できた時点(SMELT 開始)で streak はリセットされる。
            furnaceSetupFailStreak = Math.min(furnaceSetupFailStreak + 1, 5);
            // Backoff trace: streak 1 waits 100 << 0 = 100 ticks, then 200, 400, 800, and from
            // streak 5 on 100 << 4 = 1,600. Other reasons wait 100 ticks.
            long backoff = RESCAN_INTERVAL_TICKS << Math.min(furnaceSetupFailStreak - 1, 4);
            wait = Math.min(Math.max(RESCAN_INTERVAL_TICKS, backoff), MAX_FURNACE_BACKOFF_TICKS);
        }
        waitUntilGameTime = gt + wait;
    }

    /**
     * Common entry to a stage. The idle flag is cleared for every stage except SCAN; SCAN entered
     * from WAIT sets it, and SCAN entered from another stage leaves it unchanged. Per-stage setup
     * follows: SMELT restarts at LOAD with a new foreign-content check and resets the failure
     * streak, and RECOVER_FURNACE starts the 16-tick pick-up animation.
     */
    private void beginState(SmeltState next, long gt) {
        if (mob.level() instanceof ServerLevel level) closeOpenedChest(level);
        SmeltState prev = state;
        state = next;
        if (next != SmeltState.SCAN) mob.setBaseWorkIdle(false);
        else if (prev == SmeltState.WAIT) mob.setBaseWorkIdle(true);
        stageDeadlineGameTime = gt + budgetFor(next);
        approachTicks = 0;
        actionDelayActive = false;
        actionDelayTicks = 0;
        targetChest = null;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        switch (next) {
            case SCAN -> {
                storeChestsScanned = false;
                furnacePlacementDelayed = false;
            }
            case MOVE_TO_FURNACE -> furnacePlacementDelayed = false;
            case SMELT -> {
                smeltPhase = SmeltPhase.LOAD;
                furnaceForeignChecked = false;
                furnacePollCooldown = 0;
                // かまどを確保できたので失敗連続をリセット。
                furnaceSetupFailStreak = 0;
            }
            case RECOVER_FURNACE -> beginActionDelay(PLACE_FURNACE_ANIM_TICKS);
            default -> { }
        }
    }

    /**
     * Maps each stage to the budget that beginState adds to the current game time.
     */
    private static int budgetFor(SmeltState s) {
        return switch (s) {
            case SCAN -> SCAN_BUDGET_TICKS;
            case GATHER -> GATHER_BUDGET_TICKS;
            case MOVE_TO_FURNACE -> MOVE_TO_FURNACE_BUDGET_TICKS;
            case SMELT -> SMELT_BUDGET_TICKS;
            case RECOVER_FURNACE -> RECOVER_FURNACE_BUDGET_TICKS;
            case STORE -> STORE_BUDGET_TICKS;
            case WAIT -> RESCAN_INTERVAL_TICKS;
        };
    }

    /**
     * Undoes this goal's tracked world changes: closes any open chest, recovers the temporary
     * furnace, and lets the tracker recover leftover placed fixtures.
     */
    private void cleanupWorld(ServerLevel level) {
        closeOpenedChest(level);
        recoverTempFurnaceIfAny(level);
        sweepPlacedFixtures(level);
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    /**
     * Empties all three slots of a temporary furnace into the inventory, counting results as
     * produced, then picks the block up. furnacePos is cleared even if pick-up fails; in that case
     * the tracker still holds the position.
     */
    private void recoverTempFurnaceIfAny(ServerLevel level) {
        if (furnacePos != null && furnaceIsTemp) {
            if (level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity fbe) {
                for (int slot = FURNACE_SLOT_INPUT; slot <= FURNACE_SLOT_RESULT; slot++) {
                    ItemStack s = fbe.getItem(slot);
                    if (!s.isEmpty()) {
                        if (slot == FURNACE_SLOT_RESULT) {
                            producedOutputs.merge(s.getItem(), s.getCount(), Integer::sum);
                        }
                        addOrDrop(s.getItem(), s.getCount());
                        fbe.setItem(slot, ItemStack.EMPTY);
                    }
                }
                fbe.setChanged();
            }
            if (CraftingSiteHelper.recoverFixture(
                    level, mob, furnacePos, Blocks.FURNACE)) {
                placedFixtures.untrack(furnacePos);
            }
            furnacePos = null;
            furnaceIsTemp = false;
            return;
        }
    }

    /**
     * Applies only to an existing furnace. It collects results and takes back at most the inputs
     * committed this cycle: 40 in the slot with 30 committed returns 30 and leaves 10.
     */
    private void unloadExistingFurnaceOnStop(ServerLevel level) {
        if (furnacePos == null || furnaceIsTemp) return;
        if (!(level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity fbe)) return;
        pullFurnaceResult(fbe);
        ItemStack in = fbe.getItem(FURNACE_SLOT_INPUT);
        if (!in.isEmpty() && wantedInputs.contains(in.getItem())
                && furnaceInputCommittedThisCycle > 0) {
            int back = Math.min(in.getCount(), furnaceInputCommittedThisCycle);
            addOrDrop(in.getItem(), back);
            in.shrink(back);
            if (in.isEmpty()) fbe.setItem(FURNACE_SLOT_INPUT, ItemStack.EMPTY);
            furnaceInputCommittedThisCycle -= back;
            fbe.setChanged();
        }
        // 既存かまどの燃料は触らず、出力と今サイクル投入分の入力だけを戻す。
    }

    /**
     * Asks the tracker to recover every fixture it still holds and logs the tally; anything left
     * behind is logged as interrupted.
     */
    private void sweepPlacedFixtures(ServerLevel level) {
        if (placedFixtures.isEmpty()) return;
        PlacedFixtureTracker.Summary s = placedFixtures.recoverAll(
                level, mob, null);
        BaseWorkLog.logStep(
                level.getGameTime(), mob, state.name(), "FIXTURE_CLEANUP",
                "tracked=" + s.tracked() + " inv=" + s.toInventory()
                        + " dropped=" + s.dropped()
                        + " left=" + s.leftBehind()
                        + " skipped=" + s.skipped(),
                s.leftBehind() > 0 ? BaseWorkLog.Reason.INTERRUPTED : null);
    }

    // ---------------------------------------------------------------- scanning

    private static final class AreaScan {
        /**
         * Result of scanning one protection area: summed stock per item across its containers,
         * plus the positions of its plain furnaces and containers.
         */
        final ProtectionArea area;
        final Map<Item, Integer> stock = new HashMap<>();
        final List<BlockPos> furnaces = new ArrayList<>();
        final List<BlockPos> containers = new ArrayList<>();

        AreaScan(ProtectionArea area) { this.area = area; }
    }

    /**
     * Visits every loaded block in the area's box, widened by 8 in Y. Any AbstractFurnaceBlock is
     * excluded from containers, and only plain furnaces are kept as furnaces, so other furnace
     * types are skipped entirely. Every other block with an item handler counts as a container and
     * adds its contents to stock.
     */
    private void scanArea(ServerLevel level, ProtectionArea area,
            Map<Item, Integer> stockOut, List<BlockPos> furnacesOut, List<BlockPos> containersOut) {
        int minY = area.minY() - SCAN_Y_MARGIN;
        int maxY = area.maxY() + SCAN_Y_MARGIN;
        for (BlockPos pos : BlockPos.betweenClosed(
                new BlockPos(area.minX(), minY, area.minZ()),
                new BlockPos(area.maxX(), maxY, area.maxZ()))) {
            if (!level.isLoaded(pos)) continue;
            BlockState st = level.getBlockState(pos);
            if (st.getBlock() instanceof AbstractFurnaceBlock) {
                if (st.is(Blocks.FURNACE)) furnacesOut.add(pos.immutable());
                continue;
            }
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (handler == null) continue;
            containersOut.add(pos.immutable());
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack s = handler.getStackInSlot(slot);
                if (!s.isEmpty()) stockOut.merge(s.getItem(), s.getCount(), Integer::sum);
            }
        }
    }

    /** 最も近い到達可能なかまどとコンテナを持つ区域、なければコンテナのある最も近い区域
     *  (かまどは一時設置)、どの区域にもコンテナがなければ最も近い到達可能なかまどのある区域を選ぶ。 */
    @Nullable
    private AreaScan pickWorkArea(List<AreaScan> scans) {
        // Furnace distances are squared 3D block distances from the mob's feet, and area distances
        // are squared horizontal distances, 0 when standing inside. The first tier takes the
        // nearest reachable furnace among areas that also have containers; the second applies only
        // when no area has containers.
        BlockPos feet = mob.blockPosition();
        AreaScan bestBoth = null;
        double bestBothDist = Double.MAX_VALUE;
        AreaScan bestFurnace = null;
        double bestFurnaceDist = Double.MAX_VALUE;
        for (AreaScan s : scans) {
            for (BlockPos f : s.furnaces) {
                if (unreachableThisRun.contains(f)) continue;
                double d = feet.distSqr(f);
                if (d < bestFurnaceDist) {
                    bestFurnaceDist = d; bestFurnace = s;
                }
                if (!s.containers.isEmpty() && d < bestBothDist) {
                    bestBothDist = d; bestBoth = s;
                }
            }
        }
        if (bestBoth != null) return bestBoth;
        // If no area has containers and no reachable furnace exists, the loop below finds nothing
        // and null is returned, which SCAN reports as no chest.
        if (bestFurnace != null && scans.stream().allMatch(s -> s.containers.isEmpty())) return bestFurnace;
        AreaScan bestByDist = null;
        double bd = Double.MAX_VALUE;
        for (AreaScan s : scans) {
            if (s.containers.isEmpty()) continue;
            double d = distSqToArea(feet, s.area);
            if (d < bd) { bd = d; bestByDist = s; }
        }
        return bestByDist;
    }

    /**
     * Log label showing the area's XZ corners.
     */
    private static String areaLabel(@Nullable ProtectionArea a) {
        if (a == null) return "-";
        return "[" + a.minX() + "," + a.minZ() + ".." + a.maxX() + "," + a.maxZ() + "]";
    }

    /**
     * Squared horizontal distance to the nearest point of the area's rectangle. At x=5, with the
     * area spanning x 10..20 and z inside it, dx = 5, dz = 0 and the result is 25.
     */
    private static double distSqToArea(BlockPos p, ProtectionArea a) {
        double dx = p.getX() < a.minX() ? a.minX() - p.getX()
                : p.getX() > a.maxX() ? p.getX() - a.maxX() : 0;
        double dz = p.getZ() < a.minZ() ? a.minZ() - p.getZ()
                : p.getZ() > a.maxZ() ? p.getZ() - a.maxZ() : 0;
        return dx * dx + dz * dz;
    }

    // ---------------------------------------------------------------- chests

    private void buildCandidateChests(ServerLevel level) {
        // Keeps loaded, reachable containers that hold a planned input or a fuel with planned
        // amount left, nearest first.
        candidateChests.clear();
        for (BlockPos pos : areaContainers) {
            if (!level.isLoaded(pos) || unreachableThisRun.contains(pos)) continue;
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (handler == null) continue;
            if (containerHasWantedOrFuel(handler)) candidateChests.add(pos);
        }
        sortByDistance(candidateChests);
    }

    /**
     * Returns true at the first non-empty slot whose item is a planned input or a fuel that still
     * has a planned amount.
     */
    private boolean containerHasWantedOrFuel(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack s = handler.getStackInSlot(slot);
            if (s.isEmpty()) continue;
            if (wantedInputs.contains(s.getItem())) return true;
            if (fuelPlan.getOrDefault(s.getItem(), 0) > 0) return true;
        }
        return false;
    }

    /**
     * The designated storage area is used only if its scan finds at least one container; otherwise
     * the work area's containers are used. Duplicate, unloaded and unreachable positions are
     * skipped.
     */
    private void buildStoreContainers(ServerLevel level) {
        candidateChests.clear();
        storeUsedDesignatedArea = false;
        List<BlockPos> source = null;
        RectArea storageArea = mob.getStorageArea();
        if (storageArea != null) {
            List<BlockPos> designated = scanRectAreaContainers(level, storageArea);
            if (!designated.isEmpty()) {
                source = designated;
                storeUsedDesignatedArea = true;
            }
        }
        if (source == null) source = areaContainers;
        for (BlockPos pos : source) {
            if (!level.isLoaded(pos) || unreachableThisRun.contains(pos)
                    || candidateChests.contains(pos)) continue;
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null) {
                candidateChests.add(pos);
            }
        }
        sortByDistance(candidateChests);
    }

    /**
     * Uses the same widened-Y box scan as scanArea, keeping non-furnace blocks that expose an item
     * handler.
     */
    private List<BlockPos> scanRectAreaContainers(ServerLevel level, RectArea area) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos min = new BlockPos(area.minX(), area.minY() - SCAN_Y_MARGIN, area.minZ());
        BlockPos max = new BlockPos(area.maxX(), area.maxY() + SCAN_Y_MARGIN, area.maxZ());
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockState(pos).getBlock() instanceof AbstractFurnaceBlock) continue;
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) continue;
            out.add(pos.immutable());
        }
        return out;
    }

    // ---------------------------------------------------------------- navigation

    private WalkResult walkTo(ServerLevel level, BlockPos pos) {
        // The mob has arrived when within REACH of the block position. Otherwise each call counts
        // an approach tick and requests a walk-only approach, or a plain moveTo when the
        // navigation is not the async type. Once the mob is reported stuck or 400 ticks pass, it
        // returns UNREACHABLE.
        double distSqr = mob.blockPosition().distSqr(pos);
        if (distSqr <= REACH * REACH) {
            mob.setWorkApproachDistanceSq(0.0);
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return WalkResult.ARRIVED;
        }
        approachTicks++;
        CompanionAsyncPathNavigation asyncNav = mob.getNavigation() instanceof CompanionAsyncPathNavigation n
                ? n : null;
        boolean positionStuck = asyncNav != null && asyncNav.isPositionStuck();
        if (!positionStuck && approachTicks <= PER_TARGET_APPROACH_GIVE_UP_TICKS) {
            mob.setWorkApproachDistanceSq(distSqr);
            if (asyncNav != null) asyncNav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
            else mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return WalkResult.WALKING;
        }
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        return WalkResult.UNREACHABLE;
    }

    /**
     * Works over successive ticks: walk until in reach, sending the lid-open event, then waiting
     * out the lid delay. A give-up here also marks the chest unreachable. With the cooldown of 8
     * post-decremented, READY comes on the ninth in-reach call after the opening call.
     */
    private ChestApproach approachAndOpenChest(ServerLevel level, BlockPos pos) {
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) {
            return ChestApproach.CONTAINER_GONE;
        }
        double distSqr = mob.blockPosition().distSqr(pos);
        CompanionAsyncPathNavigation asyncNav = mob.getNavigation() instanceof CompanionAsyncPathNavigation n
                ? n : null;
        if (distSqr > REACH * REACH) {
            approachTicks++;
            boolean positionStuck = asyncNav != null && asyncNav.isPositionStuck();
            if (positionStuck || approachTicks > PER_TARGET_APPROACH_GIVE_UP_TICKS) {
                mob.setWorkApproachDistanceSq(0.0);
                unreachableThisRun.add(pos.immutable());
                BaseWorkLog.logStep(
                        level.getGameTime(), mob, state.name(), "WALK_APPROACH_GIVEUP",
                        "chest=" + pos.toShortString() + " stuck=" + positionStuck,
                        BaseWorkLog.Reason.UNREACHABLE);
                return ChestApproach.GIVE_UP_THIS_CHEST;
            }
            mob.setWorkApproachDistanceSq(distSqr);
            if (asyncNav != null) asyncNav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
            else mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return ChestApproach.WALKING;
        }
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (openedChestPos != null && openedChestPos.equals(pos)) {
            if (lidOpenCooldown-- > 0) return ChestApproach.WALKING;
            return ChestApproach.READY;
        }
        setChestOpen(level, pos, true);
        openedChestPos = pos;
        lidOpenCooldown = LID_OPEN_DELAY_TICKS;
        return ChestApproach.WALKING;
    }

    /** 条件に合うものを max 個まで引き出す。戻り値は引き出し量、インベントリが溢れたら -1。
     *  recordItemsInto != null の場合、実際に引き出したアイテムの種類を記録する。 */
    private int withdrawUpTo(IItemHandler handler, Predicate<ItemStack> match, int max,
            @Nullable Set<Item> recordItemsInto) {
        // For each slot it simulates the extraction, offers a copy to the inventory, and really
        // extracts only what the inventory accepted, so chest and inventory counts stay matched.
        // It returns -1 as soon as part of a stack is rejected; the accepted part has already
        // moved.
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
                if (recordItemsInto != null) recordItemsInto.add(simulated.getItem());
            }
            if (!remainder.isEmpty()) return -1;
        }
        return taken;
    }

    /**
     * The list is sorted nearest first, so the head is the nearest remaining candidate; it stays
     * in the list until dropCurrentCandidate removes it.
     */
    @Nullable private BlockPos nextCandidate() {
        return candidateChests.isEmpty() ? null : candidateChests.get(0);
    }

    /**
     * Removes the current target from the candidate list, so each container is tried at most once
     * per list.
     */
    private void dropCurrentCandidate() {
        if (targetChest != null) candidateChests.remove(targetChest);
        targetChest = null;
        approachTicks = 0;
        mob.getNavigation().stop();
    }

    /**
     * Sorts by squared distance from the mob's block at call time; lists are sorted when built,
     * not re-sorted as the mob moves.
     */
    private void sortByDistance(List<BlockPos> list) {
        BlockPos origin = mob.blockPosition();
        list.sort(Comparator.comparingDouble(origin::distSqr));
    }

    /** 開いているチェストを閉じる。開閉は blockEvent でモーションを出し、
     *  大チェストは相方の ChestBlockEntity も同期して開閉する。 */
    private void closeOpenedChest(ServerLevel level) {
        // Does nothing when no chest is open, so transitions can call it unconditionally.
        if (openedChestPos == null) return;
        setChestOpen(level, openedChestPos, false);
        openedChestPos = null;
    }

    /**
     * For a double chest, both halves receive the event so the whole lid moves. The sound plays
     * once if either position holds a chest block entity.
     */
    private void setChestOpen(ServerLevel level, BlockPos pos, boolean open) {
        boolean triggered = toggleContainerAt(level, pos, open);
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            Direction connected = ChestBlock.getConnectedDirection(st);
            triggered |= toggleContainerAt(level, pos.relative(connected), open);
        }
        if (triggered) {
            level.playSound(null, pos,
                    open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                    SoundSource.BLOCKS, 0.5f, level.random.nextFloat() * 0.1f + 0.9f);
        }
    }

    /**
     * Sends block event 1, with 1 to open or 0 to close, to a chest block entity. Other containers
     * return false and get neither animation nor sound.
     */
    private boolean toggleContainerAt(ServerLevel level, BlockPos pos, boolean open) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity)) return false;
        BlockState st = level.getBlockState(pos);
        level.blockEvent(pos, st.getBlock(), 1, open ? 1 : 0);
        return true;
    }

    /**
     * A count of zero or less leaves the delay inactive.
     */
    private void beginActionDelay(int ticks) {
        actionDelayTicks = ticks;
        actionDelayActive = ticks > 0;
    }

    /** 動作待ち: 移動を止めて対象を見ながら腕を振る。待ち中は true。 */
    private boolean tickActionDelay(@Nullable BlockPos lookAt) {
        // Returns true while waiting. With 16 ticks it returns true 15 times and false on the 16th
        // call, which also clears the flag so later calls return false right away.
        if (!actionDelayActive) return false;
        mob.getNavigation().stop();
        if (lookAt != null) {
            mob.getLookControl().setLookAt(
                    lookAt.getX() + 0.5, lookAt.getY() + 0.5, lookAt.getZ() + 0.5);
        }
        if (mob.getAttackAnim(1f) <= 0f) mob.swing(InteractionHand.MAIN_HAND);
        if (--actionDelayTicks > 0) return true;
        actionDelayActive = false;
        return false;
    }

    // ---------------------------------------------------------------- inventory helpers

    private static int countItem(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static int countMatchingInv(SimpleContainer inv, Set<Item> items) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && items.contains(s.getItem())) n += s.getCount();
        }
        return n;
    }

    /**
     * Takes up to max of an item across slots in order, clearing slots that become empty. It
     * returns the amount removed, which can be less than max.
     */
    private static int removeItem(SimpleContainer inv, Item item, int max) {
        int removed = 0;
        for (int i = 0; i < inv.getContainerSize() && removed < max; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(max - removed, s.getCount());
            s.shrink(take);
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            removed += take;
        }
        return removed;
    }

    /** インベントリへ入れ、入らない分は足元にドロップする。 */
    private void addOrDrop(Item item, int count) {
        // Inserts the count in pieces of at most one stack each; any piece the inventory cannot
        // hold is spawned at the mob.
        int maxStack = Math.max(1, new ItemStack(item).getMaxStackSize());
        int remaining = count;
        while (remaining > 0) {
            int n = Math.min(remaining, maxStack);
            ItemStack leftover = mob.getInventory().addItem(new ItemStack(item, n));
            if (!leftover.isEmpty()) mob.spawnAtLocation(leftover);
            remaining -= n;
        }
    }

    /**
     * Inserts each matching inventory stack with insertItemStacked, which fills existing stacks
     * first, then shrinks or clears the inventory slot by the amount accepted. It returns the
     * total moved.
     */
    private int depositMatching(IItemHandler handler, Set<Item> items) {
        SimpleContainer inv = mob.getInventory();
        int stored = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !items.contains(s.getItem())) continue;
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

    /**
     * Spawns every inventory stack of the given kinds at the mob and clears those slots; STORE
     * uses it when no destination or time is left.
     */
    private void dropAllAtFeet(Set<Item> items) {
        SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && items.contains(s.getItem())) {
                mob.spawnAtLocation(s.copy());
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
