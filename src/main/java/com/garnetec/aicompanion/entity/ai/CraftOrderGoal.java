/*
 * Runs one craft order as a state machine that the goal selector ticks every game tick. tick()
 * sends each call to the handler for the current CraftState. beginState() moves between stages and
 * gives each stage its own game-time budget, while start() sets an overall deadline for the whole
 * order. Withdrawn materials, intermediates and the finished items all pass through the mob's
 * inventory before the STORE step moves the product into chests. report() and abort() end the
 * order: each sets finished, moves to DONE and clears the order on the mob. stop() and
 * cleanupWorld() close any opened lid and pick up any table the companion placed.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.ActivityLog;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;
import com.garnetec.aicompanion.entity.CraftOrder;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.ai.debug.CraftOrderLog;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.procure.CraftRecipeResolver;
import com.garnetec.aicompanion.entity.ai.procure.CraftingSiteHelper;
import com.garnetec.aicompanion.entity.ai.procure.PlacedFixtureTracker;
import com.garnetec.aicompanion.protection.ProtectionArea;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * Carries out a {@link CraftOrder}: gather materials from chests in the confirmed protection areas,
 * sub-craft intermediates, reuse an existing crafting table or place a temporary one, craft the
 * target item, pick the temporary table up again, deposit the output into the storage area
 * (falling back to dropping it at the feet) and report the result to the owner.
 *
 * <p>Materials are withdrawn into the mob inventory and crafted there via {@link CraftRecipeResolver};
 * the product is only put into a chest during the STORE step.
 */
public class CraftOrderGoal extends Goal {

    /**
     * Stages mostly run in the declared order, with three branches: PLAN skips GATHER when nothing
     * needs withdrawing, MOVE_TO_SITE skips SUBCRAFT when there are no intermediates, and DONE is
     * the idle state set by report() and abort().
     */
    enum CraftState { RESOLVE, PLAN, GATHER, MOVE_TO_SITE, SUBCRAFT, CRAFT_MAIN, RECOVER_SITE, STORE, DONE }

    /**
     * Set in tickStore once the outcome of storing is known; report() turns it into the suffix key
     * of the owner message.
     */
    private enum StoreDisposition { STORED_IN_CHEST, STORE_OVERFLOW_DROPPED, NO_DESTINATION_DROPPED }

    /**
     * Overall order budget measured from start(); at 20 game ticks per second this is three
     * minutes. beginState() can push it later when entering RECOVER_SITE or STORE.
     */
    private static final int CRAFT_ORDER_TIMEOUT_TICKS = 3600;
    /**
     * Per-stage budgets read through budgetFor(); each stage deadline is the game time at
     * beginState() plus its budget.
     */
    private static final int RESOLVE_BUDGET_TICKS = 100;
    private static final int PLAN_BUDGET_TICKS = 200;
    private static final int GATHER_BUDGET_TICKS = 1600;
    private static final int MOVE_TO_SITE_BUDGET_TICKS = 400;
    private static final int SUBCRAFT_BUDGET_TICKS = 800;
    private static final int CRAFT_MAIN_BUDGET_TICKS = 1600;
    private static final int STORE_BUDGET_TICKS = 800;
    /**
     * Limit on approachTicks for a single chest or table; once walking to one target passes 400
     * ticks, that target is treated as unreachable.
     */
    private static final int PER_TARGET_APPROACH_GIVE_UP_TICKS = 400;
    /**
     * Number of extra approach calls after the lid opens before the chest reports READY; see
     * approachAndOpenChest.
     */
    private static final int LID_OPEN_DELAY_TICKS = 8;
    /**
     * Length of the arm-swing delay before a temporary table is placed.
     */
    private static final int PLACE_TABLE_ANIM_TICKS = 16;
    /**
     * Length of the arm-swing delay that runs before each batch is crafted, in both SUBCRAFT and
     * CRAFT_MAIN.
     */
    private static final int CRAFT_ONE_ANIM_TICKS = 28;
    private static final int RECOVER_TABLE_BUDGET_TICKS = 400;
    private static final double MOVE_SPEED = 1.0;
    /**
     * Compared as REACH * REACH = 6.25 against the squared block distance. An offset of (2, 1, 0)
     * gives 5 and is in reach; (2, 2, 0) gives 8 and is not.
     */
    private static final double REACH = 2.5;
    /**
     * Every area scan widens the area's Y range by this many blocks in each direction, so
     * containers just above or below the area are still found.
     */
    private static final int SCAN_Y_MARGIN = 8;
    /**
     * Horizontal radius of the table search around the mob's feet; that search covers only two
     * blocks up and down.
     */
    private static final int TABLE_NEAR_SCAN = 6;

    private final CompanionEntity mob;

    /**
     * Captured in start() and later compared by identity with mob.getCraftOrder(), so a replaced
     * order is noticed even when it looks equal.
     */
    @Nullable
    private CraftOrder order;
    private CraftState state = CraftState.RESOLVE;
    private boolean finished;
    /**
     * Absolute game time at which the order as a whole times out; tick() checks it before running
     * any stage.
     */
    private long deadlineGameTime;
    /**
     * Absolute game time at which the current stage runs out; beginState() resets it on every
     * transition.
     */
    private long stageDeadlineGameTime;

    /**
     * Set by tickResolve; CRAFT_MAIN and canCraftAtLeastOneBatch use it as the recipe to run.
     */
    private @Nullable RecipeHolder<CraftingRecipe> mainRecipe;
    /**
     * Items that one craft of mainRecipe yields, as reported by the resolver and passed back to
     * planMaterials.
     */
    private int yieldPerBatch;
    /**
     * Upper bound on CRAFT_MAIN batches from the material plan; CRAFT_MAIN also stops early once
     * producedCount reaches the requested count.
     */
    private int feasibleBatches;
    private int requestedBatches;
    /**
     * Parallel to remainingNeed: index i of one describes the same ingredient as index i of the
     * other.
     */
    private List<CraftRecipeResolver.MaterialNeed> shoppingList = List.of();
    /**
     * remainingNeed[i] holds how many more items of shoppingList[i] still have to be withdrawn. It
     * starts at withdrawCount and GATHER lowers it by each amount it withdraws.
     */
    private int[] remainingNeed = new int[0];
    /**
     * Intermediate recipes crafted in list order, each with its own batch count, before the main
     * recipe runs.
     */
    private List<CraftRecipeResolver.SubCraft> subCrafts = List.of();

    /**
     * Shared by GATHER and STORE: each stage rebuilds it, sorts it nearest first, treats the head
     * as the next target and removes chests as they are used up or given up.
     */
    private final List<BlockPos> candidateChests = new ArrayList<>();
    private @Nullable BlockPos targetChest;
    /**
     * Chest whose lid was opened for the current visit; closeOpenedChest() closes it and clears
     * the field.
     */
    private @Nullable BlockPos openedChestPos;
    /**
     * Counts down while the lid animation plays; the chest is only used once this reaches zero.
     */
    private int lidOpenCooldown;
    /**
     * Ticks spent walking toward the current target; reset whenever the target or the stage
     * changes.
     */
    private int approachTicks;

    /**
     * Crafting tables found by the PLAN scans, nearest first; MOVE_TO_SITE takes them from the
     * head and removes tables that have gone or cannot be reached.
     */
    private final List<BlockPos> knownTables = new ArrayList<>();
    /** Table used for this order: a reused existing one or a temporary one placed by the companion. */
    private @Nullable BlockPos siteBlockPos;
    /**
     * True when {@link #siteBlockPos} is a temporary table the companion placed itself and must pick
     * up again; false for an existing table, which is left in place.
     */
    private boolean siteIsTemp;
    /**
     * Break progress used to mine a temporary table back up during RECOVER_SITE; stop() and
     * cleanupWorld() abort it so no half-broken state is left.
     */
    private final BlockBreakProgress tableBreak = new BlockBreakProgress();
    /** Every fixture this order placed; recovered on any ending of the goal. */
    private final PlacedFixtureTracker placedFixtures = new PlacedFixtureTracker();

    /**
     * Remaining ticks of the current swing delay; only meaningful while actionDelayActive is true.
     */
    private int actionDelayTicks;
    private boolean actionDelayActive;

    /**
     * Index into subCrafts of the intermediate being crafted.
     */
    private int subCraftIndex;
    /**
     * Batches of subCrafts[subCraftIndex] done so far; reset to 0 whenever the index advances.
     */
    private int subCraftBatchesDone;
    /**
     * Main-recipe batches crafted, compared against feasibleBatches.
     */
    private int mainBatchesDone;
    /**
     * Total main items made; this is what gets stored, dropped on abort and reported, and it is
     * mirrored to the mob through setCraftProduced.
     */
    private int producedCount;

    /**
     * Marks a run that will end short of the request; report() recomputes it from producedCount
     * before use.
     */
    private boolean partial;
    /**
     * Reason added to the final log line when the run is partial.
     */
    private @Nullable CraftOrderLog.Outcome partialReason;
    private StoreDisposition storeDisposition = StoreDisposition.STORED_IN_CHEST;
    /**
     * Makes STORE scan the storage area only on its first tick, so later ticks work off the
     * shrinking candidate list.
     */
    private boolean storeChestsScanned;

    /**
     * EnumSet.add returns true only the first time a state is added, which makes each owner
     * notification guarded by it fire once per order.
     */
    private final EnumSet<CraftState> announced = EnumSet.noneOf(CraftState.class);

    public CraftOrderGoal(CompanionEntity mob) {
        this.mob = mob;
        // MOVE and LOOK let the goal selector keep other goals that also claim movement or looking
        // from running while an order is in progress.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Starts only for a BASE companion with an active order and no procurement in progress, and
     * only on the server side.
     */
    @Override
    public boolean canUse() {
        if (!mob.isCraftOrderActive()) return false;
        if (mob.getRole() != CompanionRole.BASE) return false;
        if (mob.isProcurementActive()) return false;
        return mob.level() instanceof ServerLevel;
    }

    /**
     * Keeps running until report() or abort() sets finished, the order on the mob is a different
     * object, or the role leaves BASE.
     */
    @Override
    public boolean canContinueToUse() {
        return !finished && mob.isCraftOrderActive() && mob.getCraftOrder() == order
                && mob.getRole() == CompanionRole.BASE;
    }

    /**
     * Ticking every game tick makes every counter and delay in this goal count real game ticks.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Resets every per-order field, so one goal instance can serve one order after another without
     * carrying state over.
     */
    @Override
    public void start() {
        order = mob.getCraftOrder();
        finished = false;
        state = CraftState.RESOLVE;
        mainRecipe = null;
        yieldPerBatch = 0;
        feasibleBatches = 0;
        requestedBatches = 0;
        shoppingList = List.of();
        remainingNeed = new int[0];
        subCrafts = List.of();
        candidateChests.clear();
        targetChest = null;
        openedChestPos = null;
        lidOpenCooldown = 0;
        approachTicks = 0;
        knownTables.clear();
        siteBlockPos = null;
        siteIsTemp = false;
        tableBreak.reset();
        placedFixtures.clear();
        actionDelayTicks = 0;
        actionDelayActive = false;
        subCraftIndex = 0;
        subCraftBatchesDone = 0;
        mainBatchesDone = 0;
        producedCount = 0;
        // Clears the produced count the mob exposes, so a new order does not show the previous
        // order's total.
        mob.setCraftProduced(0);
        partial = false;
        partialReason = null;
        storeDisposition = StoreDisposition.STORED_IN_CHEST;
        storeChestsScanned = false;
        announced.clear();
        // Deadlines are set only when there is an order on a server level; tick() returns early in
        // every other case.
        if (order != null && mob.level() instanceof ServerLevel level) {
            deadlineGameTime = level.getGameTime() + CRAFT_ORDER_TIMEOUT_TICKS;
            stageDeadlineGameTime = level.getGameTime() + RESOLVE_BUDGET_TICKS;
            CraftOrderLog.logStep(level.getGameTime(), mob, "START", "ENTER",
                    "label=" + order.label() + " count=" + order.requestedCount(), null);
        }
    }

    /**
     * Runs however the goal ends. The world cleanup comes first so the lid, the table and the
     * fixtures are dealt with while the order's positions are still known.
     */
    @Override
    public void stop() {
        if (mob.level() instanceof ServerLevel level) {
            // Cancels any table mining in progress before the table is picked up below.
            tableBreak.abort(level, mob);
            closeOpenedChest(level);
            recoverTempSiteIfAny(level);
            // Every fixture the companion placed is recovered on any way out of this goal.
            sweepPlacedFixtures(level);
            // The order was replaced or cancelled elsewhere: drop what was produced so far and log it.
            if (!finished && order != null) {
                // Reached when the goal is stopped from outside; if the mob's order is no longer
                // this one, the run is closed out here.
                CraftOrder current = mob.getCraftOrder();
                if (current != order) {
                    // A null current order means the order was cleared, which is logged as a
                    // role-change cancellation; any other order is a replacement.
                    CraftOrderLog.Outcome oc = current != null ? CraftOrderLog.Outcome.SUPERSEDED : CraftOrderLog.Outcome.CANCELLED_ROLE_CHANGED;
                    if (producedCount > 0) dropProducedAtFeet();
                    CraftOrderLog.logOutcome(level.getGameTime(), mob, oc, "producedDropped=" + producedCount);
                }
            }
        }
        // Setting finished keeps tick() from doing any more work if it is called again before the
        // next start().
        finished = true;
        order = null;
        candidateChests.clear();
        targetChest = null;
        knownTables.clear();
        tableBreak.reset();
        // Clears the approach distance that walkTo and approachAndOpenChest keep updating on the
        // mob.
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        // Does nothing once finished, off the server, or without a captured order.
        if (finished || !(mob.level() instanceof ServerLevel level) || order == null) return;
        long gt = level.getGameTime();
        // A replaced order is handled by canContinueToUse and stop(), so this tick just idles.
        if (mob.getCraftOrder() != order) {
            return;
        }
        // The overall deadline applies to every stage. With producedCount > 0 the run jumps to
        // STORE, and beginState moves the overall deadline at least 840 ticks past now, so this
        // branch does not fire again on the next tick.
        if (gt >= deadlineGameTime) {
            if (producedCount > 0) {
                // Past the overall deadline: still store what was already produced.
                partial = producedCount < order.requestedCount();
                partialReason = CraftOrderLog.Outcome.TIMEOUT;
                beginState(CraftState.STORE);
            } else {
                abort(CraftOrderLog.Outcome.TIMEOUT, "overall-deadline");
            }
            return;
        }
        // Each handler runs one step and returns; long actions such as walking or the swing delay
        // carry on across ticks.
        switch (state) {
            case RESOLVE -> tickResolve(level, gt);
            case PLAN -> tickPlan(level, gt);
            case GATHER -> tickGather(level, gt);
            case MOVE_TO_SITE -> tickMoveToSite(level, gt);
            case SUBCRAFT -> tickSubCraft(level, gt);
            case CRAFT_MAIN -> tickCraftMain(level, gt);
            case RECOVER_SITE -> tickRecoverSite(level, gt);
            case STORE -> tickStore(level, gt);
            case DONE -> { }
        }
    }

    // --- RESOLVE ------------------------------------------------------------

    private void tickResolve(ServerLevel level, long gt) {
        CraftRecipeResolver.Resolved r = CraftRecipeResolver.resolveRecipe(level, order.item());
        CraftOrderLog.logStep(gt, mob, "RESOLVE", "LOOKUP",
                "item=" + itemId(order.item()) + " " + r.detail(), r.failure());
        if (!r.ok()) {
            // A failed lookup without a specific failure reason is reported as RECIPE_NONE.
            abort(r.failure() == null ? CraftOrderLog.Outcome.RECIPE_NONE : r.failure(), r.detail());
            return;
        }
        mainRecipe = r.mainRecipe();
        yieldPerBatch = r.yieldPerBatch();
        // An ambiguous recipe is only logged; the resolver's chosen recipe is used and planning
        // continues.
        if (r.ambiguous()) {
            CraftOrderLog.logStep(gt, mob, "RESOLVE", "AMBIGUOUS", r.detail(),
                    CraftOrderLog.Outcome.RECIPE_AMBIGUOUS_RESOLVED);
        }
        beginState(CraftState.PLAN);
    }

    // --- PLAN ---------------------------------------------------------------

    private void tickPlan(ServerLevel level, long gt) {
        List<ProtectionArea> areas = ProtectionAreaSavedData.get(level).getConfirmedAreas();
        if (areas.isEmpty()) {
            CraftOrderLog.logStep(gt, mob, "PLAN", "AREA_SCAN", "areas=0", CraftOrderLog.Outcome.NO_PROTECTION_AREA);
            abort(CraftOrderLog.Outcome.NO_PROTECTION_AREA, "no confirmed area");
            return;
        }
        // Total item counts across every container in every area, merged by item type.
        Map<Item, Integer> areaStock = new HashMap<>();
        knownTables.clear();
        // The same pass that counts stock also records crafting tables; tables near the mob are
        // added afterwards without duplicates, and the whole list is sorted nearest first.
        boolean anyContainer = scanAreas(level, areas, areaStock, knownTables);
        scanNearbyTables(level);
        sortByDistance(knownTables);
        CraftOrderLog.logStep(gt, mob, "PLAN", "AREA_SCAN",
                "areas=" + areas.size() + " containers=" + (anyContainer ? "1+" : "0")
                        + " stock=" + areaStock.size() + " tables=" + knownTables.size(),
                anyContainer ? null : CraftOrderLog.Outcome.NO_CHEST_IN_AREA);
        // Aborts if the areas contain no container at all, whatever the stock counts are.
        if (!anyContainer) {
            abort(CraftOrderLog.Outcome.NO_CHEST_IN_AREA, "areas=" + areas.size());
            return;
        }
        // Plans against both the mob's current inventory and the area stock, using the requested
        // count and the yield per batch.
        CraftRecipeResolver.MaterialPlan mp = CraftRecipeResolver.planMaterials(level, mainRecipe,
                order.requestedCount(), yieldPerBatch, mob.getInventory(), areaStock);
        CraftOrderLog.logStep(gt, mob, "PLAN", "MATERIALS", mp.detail(), mp.failure());
        if (!mp.ok()) {
            // A failed plan without a specific reason is reported as a hard material shortage.
            abort(mp.failure() == null ? CraftOrderLog.Outcome.MISSING_MATERIAL_HARD : mp.failure(), mp.detail());
            return;
        }
        feasibleBatches = mp.feasibleBatches();
        requestedBatches = mp.requestedBatches();
        shoppingList = mp.shoppingList();
        subCrafts = mp.subCrafts();
        // Copies each need's withdraw count so GATHER can count down without changing the plan
        // itself.
        remainingNeed = new int[shoppingList.size()];
        for (int i = 0; i < shoppingList.size(); i++) {
            remainingNeed[i] = shoppingList.get(i).withdrawCount();
        }
        // A plan that can only meet part of the request still proceeds, with the partial flag and
        // reason set now.
        if (mp.partial()) {
            partial = true;
            partialReason = CraftOrderLog.Outcome.MISSING_MATERIAL_PARTIAL;
        }
        if (announced.add(CraftState.PLAN)) {
            notifyOwner(Component.translatable(partial ? "aicompanion.craft_order.start_partial"
                    : "aicompanion.craft_order.start", order.label()));
        }
        if (allNeedsZero()) {
            // Everything needed is already in the inventory: skip gathering.
            beginState(CraftState.MOVE_TO_SITE);
        } else {
            // Candidate chests are built after remainingNeed is filled, because only containers
            // holding an item that is still needed are kept.
            buildCandidateChests(level, areas);
            beginState(CraftState.GATHER);
        }
    }

    // --- GATHER -------------------------------------------------------------

    private void tickGather(ServerLevel level, long gt) {
        // A stage timeout is not fatal by itself; handleGatherExhausted decides whether what was
        // gathered is enough for one batch.
        if (gt >= stageDeadlineGameTime) {
            handleGatherExhausted(level, gt, "step-deadline");
            return;
        }
        // Picks the nearest remaining candidate when there is no target or the target's chunk is
        // not loaded.
        if (targetChest == null || !level.isLoaded(targetChest)) {
            targetChest = nextCandidate();
            approachTicks = 0;
            if (targetChest == null) {
                handleGatherExhausted(level, gt, "chests-exhausted");
                return;
            }
        }
        BlockPos pos = targetChest;
        // WALKING, the default case, covers both moving toward the chest and waiting for its lid
        // to open.
        switch (approachAndOpenChest(level, pos)) {
            case READY -> {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                // The container vanished after the approach; skip this chest.
                if (handler == null) { dropCurrentCandidate(); return; }
                for (int i = 0; i < shoppingList.size(); i++) {
                    if (remainingNeed[i] <= 0) continue;
                    CraftRecipeResolver.MaterialNeed need = shoppingList.get(i);
                    // need.ingredient()::test matches any stack the ingredient accepts, so
                    // different item variants can count toward one need.
                    int got = withdrawUpTo(handler, need.ingredient()::test, remainingNeed[i]);
                    // A negative result means the mob's inventory could not take everything; the
                    // lid is closed before aborting so it does not stay open.
                    if (got < 0) {
                        closeOpenedChest(level);
                        abort(CraftOrderLog.Outcome.INVENTORY_FULL, "withdraw " + need.debugName());
                        return;
                    }
                    if (got > 0) {
                        remainingNeed[i] -= got;
                        CraftOrderLog.logStep(gt, mob, "GATHER", "WITHDRAW",
                                need.debugName() + "+" + got + " chest=" + pos.toShortString(), null);
                    }
                }
                closeOpenedChest(level);
                if (allNeedsZero()) {
                    beginState(CraftState.MOVE_TO_SITE);
                } else {
                    // This chest is drained of what was needed and items are still short, so it is
                    // removed and the next candidate is used.
                    dropCurrentCandidate();
                }
            }
            // An unreachable chest or one whose container disappeared is removed; the next tick
            // picks another.
            case GIVE_UP_THIS_CHEST, CONTAINER_GONE -> dropCurrentCandidate();
            default -> { }
        }
    }

    /**
     * Called when the chests run out or the stage times out. It adds up only positive shortfalls,
     * e.g. remainingNeed {3, 0, 2} gives stillShort = 5.
     */
    private void handleGatherExhausted(ServerLevel level, long gt, String detail) {
        int stillShort = 0;
        for (int n : remainingNeed) stillShort += Math.max(0, n);
        CraftOrderLog.logStep(gt, mob, "GATHER", "EXHAUSTED", detail + " stillShort=" + stillShort,
                CraftOrderLog.Outcome.CHEST_UNREACHABLE);
        // Decides by a dry run of the crafts on an inventory copy, not by counting items.
        if (!canCraftAtLeastOneBatch()) {
            abort(CraftOrderLog.Outcome.MISSING_MATERIAL_HARD, "gather-" + detail);
            return;
        }
        partial = true;
        partialReason = CraftOrderLog.Outcome.MISSING_MATERIAL_PARTIAL;
        beginState(CraftState.MOVE_TO_SITE);
    }

    // --- MOVE_TO_SITE: reuse an existing table, else place a temporary one --------

    private void tickMoveToSite(ServerLevel level, long gt) {
        // A site already chosen that is still a crafting table is used again at once.
        if (siteBlockPos != null && level.getBlockState(siteBlockPos).is(Blocks.CRAFTING_TABLE)) {
            advanceFromSite();
            return;
        }
        // Reuse a standing table first, nearest first. A table that turns out unreachable is
        // removed from the list so it is never picked again.
        while (!knownTables.isEmpty()) {
            BlockPos t = knownTables.get(0);
            // Tables broken since the scan are dropped without walking to them.
            if (!level.getBlockState(t).is(Blocks.CRAFTING_TABLE)) {
                knownTables.remove(0);
                approachTicks = 0;
                continue;
            }
            switch (walkTo(level, t)) {
                // Still walking this tick; try again next tick.
                case WALKING -> { return; }
                case ARRIVED -> {
                    siteBlockPos = t;
                    siteIsTemp = false;
                    CraftOrderLog.logStep(gt, mob, "MOVE_TO_SITE", "EXISTING_TABLE", t.toShortString(), null);
                    advanceFromSite();
                    return;
                }
                case UNREACHABLE -> {
                    CraftOrderLog.logStep(gt, mob, "MOVE_TO_SITE", "EXISTING_UNREACHABLE",
                            t.toShortString(), CraftOrderLog.Outcome.EXISTING_SITE_UNREACHABLE);
                    knownTables.remove(0);
                    approachTicks = 0;
                    continue;
                }
            }
        }
        // The stage deadline is only checked once no known table is left, so walking to a
        // reachable table is not cut short here.
        if (gt >= stageDeadlineGameTime) {
            abort(CraftOrderLog.Outcome.TABLE_NO_SPACE, "step-deadline");
            return;
        }
        // No reusable table: place a temporary crafting table from stock.
        if (announced.add(CraftState.MOVE_TO_SITE)) {
            notifyOwner(Component.translatable("aicompanion.craft_order.prep_table"));
            beginActionDelay(PLACE_TABLE_ANIM_TICKS);
        }
        // Returns while the swing delay runs, looking toward the mob's own feet.
        if (tickActionDelay(mob.blockPosition())) return;
        CraftingSiteHelper.Placement placed =
                CraftingSiteHelper.tryPlaceFixtureFromStock(level, mob, Blocks.CRAFTING_TABLE, true);
        if (!placed.ok()) {
            // The helper's failure reason string picks the outcome: "no-material" and "inv-full"
            // get their own outcomes, and any other reason is treated as no space.
            CraftOrderLog.Outcome oc = switch (placed.failReason()) {
                case "no-material" -> CraftOrderLog.Outcome.TABLE_NO_MATERIAL;
                case "inv-full" -> CraftOrderLog.Outcome.INVENTORY_FULL;
                default -> CraftOrderLog.Outcome.TABLE_NO_SPACE;
            };
            abort(oc, placed.failReason());
            return;
        }
        siteBlockPos = placed.pos();
        siteIsTemp = true;
        // Tracked as soon as it is placed, so the sweep on stop or abort can pick it up even if
        // the normal recovery never runs.
        placedFixtures.track(placed.pos(), Blocks.CRAFTING_TABLE);
        CraftOrderLog.logStep(gt, mob, "MOVE_TO_SITE", "TEMP_TABLE", placed.pos().toShortString(), null);
        advanceFromSite();
    }

    /**
     * Goes straight to CRAFT_MAIN when the plan needs no intermediates.
     */
    private void advanceFromSite() {
        beginState(subCrafts.isEmpty() ? CraftState.CRAFT_MAIN : CraftState.SUBCRAFT);
    }

    // --- SUBCRAFT -----------------------------------------------------------

    private void tickSubCraft(ServerLevel level, long gt) {
        if (subCraftIndex >= subCrafts.size()) {
            beginState(CraftState.CRAFT_MAIN);
            return;
        }
        CraftRecipeResolver.SubCraft sc = subCrafts.get(subCraftIndex);
        // The current intermediate is done. The index advances and a new swing delay starts, which
        // the next tick plays out.
        if (subCraftBatchesDone >= sc.batches()) {
            subCraftIndex++;
            subCraftBatchesDone = 0;
            beginActionDelay(CRAFT_ONE_ANIM_TICKS);
            return;
        }
        // Running out of time here does not abort; CRAFT_MAIN goes on and fails only if the main
        // recipe itself cannot be crafted.
        if (gt >= stageDeadlineGameTime) {
            CraftOrderLog.logStep(gt, mob, "SUBCRAFT", "DEADLINE",
                    sc.resultName() + " done=" + subCraftBatchesDone + "/" + sc.batches(),
                    CraftOrderLog.Outcome.SUBCRAFT_UNAVAILABLE);
            beginState(CraftState.CRAFT_MAIN);
            return;
        }
        if (announced.add(CraftState.SUBCRAFT)) {
            notifyOwner(Component.translatable("aicompanion.craft_order.subcraft"));
        }
        if (tickActionDelay(siteBlockPos)) return;
        List<ItemStack> remainder = new ArrayList<>();
        // craftOneBatch takes the ingredients from the mob's inventory and collects leftover items
        // into remainder; an empty result means the batch could not be made.
        ItemStack made = CraftRecipeResolver.craftOneBatch(level, sc.recipe(), mob.getInventory(), remainder);
        // A missing intermediate is skipped rather than aborting, since the main recipe may still
        // be craftable.
        if (made.isEmpty()) {
            CraftOrderLog.logStep(gt, mob, "SUBCRAFT", "MISSING", sc.resultName(),
                    CraftOrderLog.Outcome.SUBCRAFT_UNAVAILABLE);
            subCraftIndex++;
            subCraftBatchesDone = 0;
            beginActionDelay(CRAFT_ONE_ANIM_TICKS);
            return;
        }
        ItemStack leftover = mob.getInventory().addItem(made);
        // The part that does not fit is dropped at the mob's feet before aborting, so the crafted
        // items are not lost.
        if (!leftover.isEmpty()) {
            mob.spawnAtLocation(leftover);
            abort(CraftOrderLog.Outcome.INVENTORY_FULL, "subcraft " + sc.resultName());
            return;
        }
        // Remainder items from the batch go back into the mob's inventory.
        for (ItemStack r : remainder) mob.getInventory().addItem(r);
        subCraftBatchesDone++;
        CraftOrderLog.logStep(gt, mob, "SUBCRAFT", "MADE",
                sc.resultName() + " x" + subCraftBatchesDone + "/" + sc.batches(), null);
        beginActionDelay(CRAFT_ONE_ANIM_TICKS);
    }

    // --- CRAFT_MAIN ---------------------------------------------------------

    private void tickCraftMain(ServerLevel level, long gt) {
        // For example, 10 requested with a yield of 4 and 3 feasible batches: after 3 batches
        // producedCount is 12, which is at least 10, so the run moves on.
        if (producedCount >= order.requestedCount() || mainBatchesDone >= feasibleBatches) {
            beginState(CraftState.RECOVER_SITE);
            return;
        }
        if (gt >= stageDeadlineGameTime) {
            // Keep what has already been produced and finish with a partial report.
            if (producedCount == 0) {
                abort(CraftOrderLog.Outcome.TIMEOUT, "craft-main deadline batch0");
            } else {
                partial = producedCount < order.requestedCount();
                partialReason = CraftOrderLog.Outcome.TIMEOUT;
                CraftOrderLog.logStep(gt, mob, "CRAFT_MAIN", "DEADLINE",
                        "producedCount=" + producedCount, CraftOrderLog.Outcome.TIMEOUT);
                beginState(CraftState.RECOVER_SITE);
            }
            return;
        }
        if (announced.add(CraftState.CRAFT_MAIN)) {
            notifyOwner(Component.translatable("aicompanion.craft_order.crafting", order.label()));
        }
        if (tickActionDelay(siteBlockPos)) return;
        List<ItemStack> remainder = new ArrayList<>();
        ItemStack made = CraftRecipeResolver.craftOneBatch(level, mainRecipe, mob.getInventory(), remainder);
        // The first batch failing is a hard failure; any later failure keeps what was made and
        // continues as a partial run.
        if (made.isEmpty()) {
            if (producedCount == 0) {
                abort(CraftOrderLog.Outcome.MISSING_MATERIAL_HARD, "craft-main batch0");
            } else {
                CraftOrderLog.logStep(gt, mob, "CRAFT_MAIN", "SHORT",
                        "producedCount=" + producedCount, CraftOrderLog.Outcome.MISSING_MATERIAL_PARTIAL);
                partial = true;
                partialReason = CraftOrderLog.Outcome.MISSING_MATERIAL_PARTIAL;
                beginState(CraftState.RECOVER_SITE);
            }
            return;
        }
        // The output is held in the inventory; if it does not fit, the part that does not fit is
        // dropped at the feet and the order aborts.
        ItemStack leftover = mob.getInventory().addItem(made.copy());
        if (!leftover.isEmpty()) {
            mob.spawnAtLocation(leftover);
            abort(CraftOrderLog.Outcome.INVENTORY_FULL, "hold-output producedCount=" + producedCount);
            return;
        }
        for (ItemStack r : remainder) mob.getInventory().addItem(r);
        // Counts the actual stack size of each batch, so a batch yielding 4 adds 4.
        producedCount += made.getCount();
        mob.setCraftProduced(producedCount);
        mob.recordActivity(ActivityLog.Kind.CRAFTED, itemId(made.getItem()), made.getCount());
        mainBatchesDone++;
        CraftOrderLog.logStep(gt, mob, "CRAFT_MAIN", "MADE",
                itemId(made.getItem()) + " total=" + producedCount, null);
        beginActionDelay(CRAFT_ONE_ANIM_TICKS);
    }

    /**
     * Picks the temporary table up again once crafting is done; an existing table is left in place.
     */
    private void tickRecoverSite(ServerLevel level, long gt) {
        // Existing tables are left standing; the run goes straight on to STORE.
        if (!siteIsTemp || siteBlockPos == null) {
            beginState(CraftState.STORE);
            return;
        }
        // STORE begins once the table is broken, recovered by fallback, or already gone.
        if (tickRecoverTableBreak(level)) beginState(CraftState.STORE);
    }

    // --- STORE --------------------------------------------------------------

    private void tickStore(ServerLevel level, long gt) {
        // Nothing was produced, for example after a timeout, so there is nothing to store.
        if (producedCount <= 0) {
            abort(CraftOrderLog.Outcome.MISSING_MATERIAL_HARD, "store-nothing-produced");
            return;
        }
        // On the first STORE tick the candidate list is rebuilt from the storage area; without a
        // storage area the list stays empty.
        if (!storeChestsScanned) {
            storeChestsScanned = true;
            candidateChests.clear();
            RectArea area = mob.getStorageArea();
            if (area != null) buildStorageChests(level, area);
            CraftOrderLog.logStep(gt, mob, "STORE", "SCAN",
                    "area=" + (area != null) + " chests=" + candidateChests.size(),
                    candidateChests.isEmpty() ? CraftOrderLog.Outcome.NO_STORAGE_DESTINATION_DROPPED : null);
            // No storage chests at all: the product is dropped at the feet and the report is sent
            // straight away.
            if (candidateChests.isEmpty()) {
                dropProducedAtFeet();
                storeDisposition = StoreDisposition.NO_DESTINATION_DROPPED;
                report(level, gt);
                return;
            }
        }
        // No item of the ordered kind is left in the inventory, so the deposits are done.
        if (countInInv(mob.getInventory(), order.item()) <= 0) {
            storeDisposition = StoreDisposition.STORED_IN_CHEST;
            report(level, gt);
            return;
        }
        // The candidate list has run out while items remain, so the rest is dropped and reported
        // as overflow.
        if (targetChest == null || !level.isLoaded(targetChest)) {
            targetChest = nextCandidate();
            approachTicks = 0;
            if (targetChest == null) {
                dropProducedAtFeet();
                storeDisposition = StoreDisposition.STORE_OVERFLOW_DROPPED;
                CraftOrderLog.logStep(gt, mob, "STORE", "CHESTS_FULL", "dropped=" + producedCount,
                        CraftOrderLog.Outcome.STORE_OVERFLOW_DROPPED);
                report(level, gt);
                return;
            }
        }
        // Checked after a target is chosen, so running out of candidates takes priority over the
        // stage deadline.
        if (gt >= stageDeadlineGameTime) {
            dropProducedAtFeet();
            storeDisposition = StoreDisposition.STORE_OVERFLOW_DROPPED;
            CraftOrderLog.logStep(gt, mob, "STORE", "DEADLINE", "dropped=" + producedCount,
                    CraftOrderLog.Outcome.CHEST_UNREACHABLE);
            report(level, gt);
            return;
        }
        BlockPos pos = targetChest;
        switch (approachAndOpenChest(level, pos)) {
            case READY -> {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler == null) { dropCurrentCandidate(); return; }
                int stored = depositProducedInto(handler);
                if (stored > 0) {
                    CraftOrderLog.logStep(gt, mob, "STORE", "DEPOSIT",
                            itemId(order.item()) + "+" + stored + " chest=" + pos.toShortString(), null);
                }
                closeOpenedChest(level);
                // Reports once the inventory holds none of the item; otherwise this chest is full
                // and the next one is tried.
                if (countInInv(mob.getInventory(), order.item()) <= 0) {
                    storeDisposition = StoreDisposition.STORED_IN_CHEST;
                    report(level, gt);
                } else {
                    dropCurrentCandidate();
                }
            }
            case GIVE_UP_THIS_CHEST, CONTAINER_GONE -> dropCurrentCandidate();
            default -> { }
        }
    }

    /**
     * Any block with an item handler in the storage area counts, not only chests, whatever it
     * already holds. Y is widened as in PLAN.
     */
    private void buildStorageChests(ServerLevel level, RectArea area) {
        int minY = area.minY() - SCAN_Y_MARGIN;
        int maxY = area.maxY() + SCAN_Y_MARGIN;
        for (BlockPos pos : BlockPos.betweenClosed(
                new BlockPos(area.minX(), minY, area.minZ()),
                new BlockPos(area.maxX(), maxY, area.maxZ()))) {
            if (!level.isLoaded(pos)) continue;
            if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) continue;
            candidateChests.add(pos.immutable());
        }
        sortByDistance(candidateChests);
    }

    /**
     * Inserts every inventory stack of the ordered item with insertItemStacked, which tops up
     * matching stacks in the handler before using empty slots, and returns the total inserted.
     */
    private int depositProducedInto(IItemHandler handler) {
        SimpleContainer inv = mob.getInventory();
        int stored = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(order.item())) continue;
            // A copy is inserted, so the inventory stack only changes below by the amount actually
            // accepted.
            ItemStack remainder = ItemHandlerHelper.insertItemStacked(handler, s.copy(), false);
            int inserted = s.getCount() - remainder.getCount();
            if (inserted <= 0) continue;
            stored += inserted;
            if (remainder.isEmpty()) {
                inv.setItem(i, ItemStack.EMPTY);
            } else {
                // Partial fit: for example 64 offered and 40 inserted leaves a remainder of 24,
                // and the inventory stack is cut to 24 in place.
                s.setCount(remainder.getCount());
            }
        }
        return stored;
    }

    /**
     * Total count of one item across all inventory slots; 0 for an empty inventory.
     */
    private static int countInInv(SimpleContainer inv, Item item) {
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.is(item)) n += s.getCount();
        }
        return n;
    }

    /**
     * Removes up to producedCount items of the ordered kind from the inventory and spawns them at
     * the mob's position. Any matching stack counts, so with 5 produced and two stacks of 3, it
     * takes 3 then 2.
     */
    private void dropProducedAtFeet() {
        List<ItemStack> removed = new ArrayList<>();
        removeFromInv(mob.getInventory(), order.item(), producedCount, removed);
        for (ItemStack s : removed) mob.spawnAtLocation(s);
    }

    /**
     * The normal end of the run: it logs and notifies the final result, then moves to DONE and
     * clears the order.
     */
    private void report(ServerLevel level, long gt) {
        // Recomputed from the final count, so a partial flag set earlier is dropped again if the
        // request was met after all.
        partial = producedCount < order.requestedCount();
        CraftOrderLog.Outcome outcome = partial
                ? CraftOrderLog.Outcome.DONE_PARTIAL : CraftOrderLog.Outcome.DONE_FULL;
        String label = order.label();
        if (producedCount > 0) {
            mob.recordActivity(ActivityLog.Kind.CRAFT_DONE, itemId(order.item()), producedCount);
        }
        Component base = partial
                ? Component.translatable("aicompanion.craft_order.done_partial", label, producedCount, order.requestedCount())
                : Component.translatable("aicompanion.craft_order.done_full", label, producedCount);
        // The suffix tells the owner where the product ended up, whether in a chest or dropped.
        String suffixKey = switch (storeDisposition) {
            case STORED_IN_CHEST -> "aicompanion.craft_order.store_chest";
            case STORE_OVERFLOW_DROPPED -> "aicompanion.craft_order.store_overflow";
            case NO_DESTINATION_DROPPED -> "aicompanion.craft_order.store_none";
        };
        notifyOwner(Component.empty().append(base).append(Component.translatable(suffixKey)));
        CraftOrderLog.logOutcome(gt, mob, outcome, "produced=" + producedCount + "/" + order.requestedCount()
                + (partial && partialReason != null ? " reason=" + partialReason : "")
                + " store=" + storeDisposition);
        finished = true;
        state = CraftState.DONE;
        mob.clearCraftOrder();
    }

    // --- abort / cleanup ------------------------------------------------------

    private void abort(CraftOrderLog.Outcome outcome, String detail) {
        // On a non-server level the log entry gets time 0 and no world cleanup runs.
        long gt = mob.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
        if (mob.level() instanceof ServerLevel level) cleanupWorld(level);
        // Drops happen after cleanupWorld, so a table picked up during cleanup cannot mix into the
        // dropped product.
        if (producedCount > 0) {
            // Already produced items are dropped rather than lost.
            dropProducedAtFeet();
        }
        CraftOrderLog.logOutcome(gt, mob, outcome, detail
                + (producedCount > 0 ? " producedDropped=" + producedCount : ""));
        notifyOwner(abortMessage(outcome));
        finished = true;
        state = CraftState.DONE;
        mob.clearCraftOrder();
    }

    private Component abortMessage(CraftOrderLog.Outcome outcome) {
        // The label argument falls back to a generic translatable phrase when no order is held.
        Object label = order != null ? order.label() : Component.translatable("aicompanion.craft_order.that");
        return switch (outcome) {
            case RECIPE_NONE -> Component.translatable("aicompanion.craft_order.fail_recipe_none", label);
            case NO_PROTECTION_AREA -> Component.translatable("aicompanion.craft_order.fail_no_area");
            case NO_CHEST_IN_AREA -> Component.translatable("aicompanion.craft_order.fail_no_chest");
            case MISSING_MATERIAL_HARD -> Component.translatable("aicompanion.craft_order.fail_missing_material", label);
            case SUBCRAFT_UNAVAILABLE -> Component.translatable("aicompanion.craft_order.fail_subcraft", label);
            case TABLE_NO_SPACE -> Component.translatable("aicompanion.craft_order.fail_table_space");
            case TABLE_NO_MATERIAL -> Component.translatable("aicompanion.craft_order.fail_table_material");
            case INVENTORY_FULL -> Component.translatable("aicompanion.craft_order.fail_inventory_full");
            case CRAFT_ASSEMBLE_FAILED -> Component.translatable("aicompanion.craft_order.fail_assemble", label);
            case TIMEOUT -> Component.translatable("aicompanion.craft_order.fail_timeout", label);
            // Outcomes without their own message key use the generic failure text.
            default -> Component.translatable("aicompanion.craft_order.fail_generic", label);
        };
    }

    /**
     * The world side of abort(); it matches what stop() undoes, without stop()'s bookkeeping for a
     * replaced order.
     */
    private void cleanupWorld(ServerLevel level) {
        tableBreak.abort(level, mob);
        closeOpenedChest(level);
        recoverTempSiteIfAny(level);
        sweepPlacedFixtures(level);
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
    }

    // --- state helpers --------------------------------------------------------

    private void beginState(CraftState next) {
        long gt = mob.level() instanceof ServerLevel level ? level.getGameTime() : 0L;
        state = next;
        stageDeadlineGameTime = gt + budgetFor(next);
        approachTicks = 0;
        actionDelayActive = false;
        actionDelayTicks = 0;
        targetChest = null;
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        // SUBCRAFT and CRAFT_MAIN start with a swing before the first craft. RECOVER_SITE and
        // STORE keep the overall deadline at least budget + 40 ticks away: entering STORE at 3500
        // with the deadline at 3600 moves it to 4340.
        switch (next) {
            case SUBCRAFT, CRAFT_MAIN -> beginActionDelay(CRAFT_ONE_ANIM_TICKS);
            case RECOVER_SITE, STORE -> deadlineGameTime = Math.max(deadlineGameTime,
                    gt + budgetFor(next) + 40L);
            default -> { }
        }
    }

    /**
     * Stage budget in ticks; DONE gets a nominal 40.
     */
    private static int budgetFor(CraftState s) {
        return switch (s) {
            case RESOLVE -> RESOLVE_BUDGET_TICKS;
            case PLAN -> PLAN_BUDGET_TICKS;
            case GATHER -> GATHER_BUDGET_TICKS;
            case MOVE_TO_SITE -> MOVE_TO_SITE_BUDGET_TICKS;
            case SUBCRAFT -> SUBCRAFT_BUDGET_TICKS;
            case CRAFT_MAIN -> CRAFT_MAIN_BUDGET_TICKS;
            case RECOVER_SITE -> RECOVER_TABLE_BUDGET_TICKS;
            case STORE -> STORE_BUDGET_TICKS;
            case DONE -> 40;
        };
    }

    /**
     * True for an empty array as well, which lets PLAN skip GATHER when the shopping list is
     * empty.
     */
    private boolean allNeedsZero() {
        for (int n : remainingNeed) if (n > 0) return false;
        return true;
    }

    /**
     * Dry-runs every sub-craft and then one main batch on a copy of the inventory, so the real
     * inventory is left as it is. A sub-craft stops its batches at the first failure.
     */
    private boolean canCraftAtLeastOneBatch() {
        if (!(mob.level() instanceof ServerLevel level) || mainRecipe == null) return false;
        List<ItemStack> scratch = new ArrayList<>();
        SimpleContainer copy = copyInventory(mob.getInventory());
        for (CraftRecipeResolver.SubCraft sc : subCrafts) {
            for (int b = 0; b < sc.batches(); b++) {
                ItemStack made = CraftRecipeResolver.craftOneBatch(level, sc.recipe(), copy, scratch);
                if (made.isEmpty()) break;
                // Intermediates made in the dry run are added to the copy so the main recipe can
                // use them.
                copy.addItem(made);
            }
        }
        ItemStack main = CraftRecipeResolver.craftOneBatch(level, mainRecipe, copy, scratch);
        return !main.isEmpty();
    }

    /**
     * Copies each stack so the crafting dry run cannot change the mob's real inventory.
     */
    private static SimpleContainer copyInventory(SimpleContainer src) {
        SimpleContainer dst = new SimpleContainer(src.getContainerSize());
        for (int i = 0; i < src.getContainerSize(); i++) {
            ItemStack s = src.getItem(i);
            dst.setItem(i, s.isEmpty() ? ItemStack.EMPTY : s.copy());
        }
        return dst;
    }

    /**
     * Moves up to max items of one kind out of inventory stacks into removedOut and returns how
     * many were moved. split() shrinks the stack in place, and a stack that is emptied has its
     * slot cleared.
     */
    private static int removeFromInv(SimpleContainer inv, Item item, int max,
                                     List<ItemStack> removedOut) {
        int removed = 0;
        for (int i = 0; i < inv.getContainerSize() && removed < max; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(max - removed, s.getCount());
            removedOut.add(s.split(take));
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
            removed += take;
        }
        return removed;
    }

    // --- area scanning (PLAN) -------------------------------------------------

    /**
     * Returns {@code true} when at least one container (item handler) exists anywhere in the scanned
     * areas, regardless of what it holds; collects the stock and the crafting tables in the same pass.
     */
    private boolean scanAreas(ServerLevel level, List<ProtectionArea> areas,
                               Map<Item, Integer> stockOut, List<BlockPos> tablesOut) {
        // Walks every block of each area, which takes time in proportion to the area's volume on
        // the tick PLAN runs.
        boolean anyContainer = false;
        for (ProtectionArea area : areas) {
            int minY = area.minY() - SCAN_Y_MARGIN;
            int maxY = area.maxY() + SCAN_Y_MARGIN;
            for (BlockPos pos : BlockPos.betweenClosed(
                    new BlockPos(area.minX(), minY, area.minZ()),
                    new BlockPos(area.maxX(), maxY, area.maxZ()))) {
                if (!level.isLoaded(pos)) continue;
                // Tables are recorded whether or not the same position also has an item handler.
                if (level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) {
                    tablesOut.add(pos.immutable());
                }
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler == null) continue;
                anyContainer = true;
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    ItemStack s = handler.getStackInSlot(slot);
                    // merge adds the stack count to any count already held for that item.
                    if (!s.isEmpty()) stockOut.merge(s.getItem(), s.getCount(), Integer::sum);
                }
            }
        }
        return anyContainer;
    }

    /**
     * Adds tables within 6 blocks horizontally and 2 vertically of the feet; the contains check
     * skips tables the area scan already found.
     */
    private void scanNearbyTables(ServerLevel level) {
        BlockPos feet = mob.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                feet.offset(-TABLE_NEAR_SCAN, -2, -TABLE_NEAR_SCAN),
                feet.offset(TABLE_NEAR_SCAN, 2, TABLE_NEAR_SCAN))) {
            if (!level.isLoaded(pos)) continue;
            if (!level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)) continue;
            BlockPos immutable = pos.immutable();
            if (!knownTables.contains(immutable)) knownTables.add(immutable);
        }
    }

    /**
     * Keeps only containers that currently hold at least one item still needed, then sorts them
     * nearest first.
     */
    private void buildCandidateChests(ServerLevel level, List<ProtectionArea> areas) {
        candidateChests.clear();
        for (ProtectionArea area : areas) {
            int minY = area.minY() - SCAN_Y_MARGIN;
            int maxY = area.maxY() + SCAN_Y_MARGIN;
            for (BlockPos pos : BlockPos.betweenClosed(
                    new BlockPos(area.minX(), minY, area.minZ()),
                    new BlockPos(area.maxX(), maxY, area.maxZ()))) {
                if (!level.isLoaded(pos)) continue;
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                if (handler == null) continue;
                if (containerHasAnyShoppingItem(handler)) {
                    candidateChests.add(pos.immutable());
                }
            }
        }
        sortByDistance(candidateChests);
    }

    /**
     * A slot counts only if its stack matches a need whose remaining count is above zero.
     */
    private boolean containerHasAnyShoppingItem(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack s = handler.getStackInSlot(slot);
            if (s.isEmpty()) continue;
            for (int i = 0; i < shoppingList.size(); i++) {
                if (remainingNeed[i] > 0 && shoppingList.get(i).ingredient().test(s)) return true;
            }
        }
        return false;
    }

    // --- walking / chest approach ---------------------------------------------

    private enum WalkResult { WALKING, ARRIVED, UNREACHABLE }

    /**
     * Reports ARRIVED once within reach, UNREACHABLE when the navigator says the mob is stuck or
     * the approach budget runs out, and WALKING otherwise.
     */
    private WalkResult walkTo(ServerLevel level, BlockPos pos) {
        double distSqr = mob.blockPosition().distSqr(pos);
        if (distSqr <= REACH * REACH) {
            mob.setWorkApproachDistanceSq(0.0);
            mob.getNavigation().stop();
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return WalkResult.ARRIVED;
        }
        // Only ticks spent out of reach count toward giving up.
        approachTicks++;
        // The async navigator is used for its stuck check and its walk-only approach; any other
        // navigation falls back to a plain moveTo toward the block centre.
        CompanionAsyncPathNavigation asyncNav = mob.getNavigation() instanceof CompanionAsyncPathNavigation n ? n : null;
        boolean positionStuck = asyncNav != null && asyncNav.isPositionStuck();
        if (positionStuck || approachTicks > PER_TARGET_APPROACH_GIVE_UP_TICKS) {
            mob.setWorkApproachDistanceSq(0.0);
            mob.getNavigation().stop();
            return WalkResult.UNREACHABLE;
        }
        mob.setWorkApproachDistanceSq(distSqr);
        if (asyncNav != null) {
            asyncNav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
        } else {
            mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
        }
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        return WalkResult.WALKING;
    }

    private enum ChestApproach { WALKING, READY, GIVE_UP_THIS_CHEST, CONTAINER_GONE }

    /**
     * Four results: CONTAINER_GONE without a handler, GIVE_UP_THIS_CHEST once stuck or over
     * budget, READY after the lid delay, and WALKING otherwise, which also covers the ticks spent
     * waiting for the lid.
     */
    private ChestApproach approachAndOpenChest(ServerLevel level, BlockPos pos) {
        // Checked first, so a container broken while the mob walks toward it is noticed at once.
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) {
            return ChestApproach.CONTAINER_GONE;
        }
        double distSqr = mob.blockPosition().distSqr(pos);
        CompanionAsyncPathNavigation asyncNav = mob.getNavigation() instanceof CompanionAsyncPathNavigation n ? n : null;
        if (distSqr > REACH * REACH) {
            approachTicks++;
            boolean positionStuck = asyncNav != null && asyncNav.isPositionStuck();
            if (positionStuck || approachTicks > PER_TARGET_APPROACH_GIVE_UP_TICKS) {
                mob.setWorkApproachDistanceSq(0.0);
                CraftOrderLog.logStep(level.getGameTime(), mob, state.name(), "WALK_APPROACH_GIVEUP",
                        "chest=" + pos.toShortString() + " stuck=" + positionStuck,
                        CraftOrderLog.Outcome.CHEST_UNREACHABLE);
                return ChestApproach.GIVE_UP_THIS_CHEST;
            }
            mob.setWorkApproachDistanceSq(distSqr);
            if (asyncNav != null) {
                asyncNav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
            } else {
                mob.getNavigation().moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, MOVE_SPEED);
            }
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return ChestApproach.WALKING;
        }
        mob.setWorkApproachDistanceSq(0.0);
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // The same chest is already open: it counts down the lid delay. With a delay of 8 the
        // checks see 8 down to 1 and return WALKING, and the ninth call returns READY.
        if (openedChestPos != null && openedChestPos.equals(pos)) {
            if (lidOpenCooldown-- > 0) return ChestApproach.WALKING;
            return ChestApproach.READY;
        }
        // The first tick in reach opens the lid, remembers the chest and starts the delay.
        setChestOpen(level, pos, true);
        openedChestPos = pos;
        lidOpenCooldown = LID_OPEN_DELAY_TICKS;
        return ChestApproach.WALKING;
    }

    /**
     * Takes up to max matching items from the handler. Each slot is first extracted as a
     * simulation and offered to the mob's inventory, and only the amount the inventory accepted is
     * really extracted. It returns -1 as soon as the inventory refuses part of what was offered.
     */
    private int withdrawUpTo(IItemHandler handler, Predicate<ItemStack> match, int max) {
        int taken = 0;
        for (int slot = 0; slot < handler.getSlots() && taken < max; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty() || !match.test(inSlot)) continue;
            int want = Math.min(max - taken, inSlot.getCount());
            ItemStack simulated = handler.extractItem(slot, want, true);
            if (simulated.isEmpty()) continue;
            // The simulated stack is copied before being added, so the amount offered can still be
            // read afterwards.
            ItemStack remainder = mob.getInventory().addItem(simulated.copy());
            int accepted = simulated.getCount() - remainder.getCount();
            if (accepted > 0) {
                // The real extraction takes only the accepted amount, so items the inventory
                // refused stay in the handler.
                handler.extractItem(slot, accepted, false);
                taken += accepted;
            }
            if (!remainder.isEmpty()) return -1;
        }
        return taken;
    }

    /**
     * The head of the list is the nearest candidate left, because the list was sorted on creation.
     */
    private @Nullable BlockPos nextCandidate() {
        return candidateChests.isEmpty() ? null : candidateChests.get(0);
    }

    /**
     * Removes the target from the candidates by position and resets the approach state.
     */
    private void dropCurrentCandidate() {
        if (targetChest != null) candidateChests.remove(targetChest);
        targetChest = null;
        approachTicks = 0;
        mob.getNavigation().stop();
    }

    /**
     * Sorts by squared distance from the mob's position at the moment of sorting; later movement
     * does not re-sort.
     */
    private void sortByDistance(List<BlockPos> list) {
        BlockPos origin = mob.blockPosition();
        list.sort(Comparator.comparingDouble(origin::distSqr));
    }

    // --- site recovery: tickRecoverTableBreak returns true once the temporary table is broken,
    // recovered by fallback, or no longer standing; drives RECOVER_SITE. ----------------------

    private boolean tickRecoverTableBreak(ServerLevel level) {
        long gt = level.getGameTime();
        if (siteBlockPos == null || !level.getBlockState(siteBlockPos).is(Blocks.CRAFTING_TABLE)) {
            // The table is no longer standing; nothing left to pick up.
            tableBreak.abort(level, mob);
            return true;
        }
        // Past the stage deadline the table is recovered directly instead of waiting for the break
        // to finish.
        if (gt >= stageDeadlineGameTime) {
            tableBreak.abort(level, mob);
            fallbackRecoverTempSite(level);
            return true;
        }
        // Puts an axe in hand first if one is in the inventory.
        equipAxeIfAvailable();
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(siteBlockPos.getX() + 0.5, siteBlockPos.getY() + 0.5,
                siteBlockPos.getZ() + 0.5);
        // Only the BROKEN result counts as a normal pickup; MISSING_TOOL and STALLED fall back,
        // and any other result means the break is still in progress.
        switch (tableBreak.tick(level, mob, siteBlockPos)) {
            case BROKEN -> {
                BlockPos recovered = siteBlockPos;
                siteBlockPos = null;
                tableBreak.reset();
                // Untracked so the later fixture sweep does not try to recover it again.
                placedFixtures.untrack(recovered);
                return true;
            }
            case MISSING_TOOL, STALLED -> {
                fallbackRecoverTempSite(level);
                tableBreak.reset();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Used on terminal paths (stop/abort): a temporary table still recorded is recovered so it is
     * not left behind after the order ends.
     */
    private void recoverTempSiteIfAny(ServerLevel level) {
        if (!siteIsTemp || siteBlockPos == null) return;
        fallbackRecoverTempSite(level);
    }

    /**
     * Recovers the table at siteBlockPos through the helper and untracks it on success. The
     * position is forgotten either way, so nothing later tries again.
     */
    private void fallbackRecoverTempSite(ServerLevel level) {
        if (siteBlockPos == null) return;
        boolean recovered = CraftingSiteHelper.recoverFixture(level, mob, siteBlockPos, Blocks.CRAFTING_TABLE);
        if (!recovered) {
            // The table could not be recovered; log it and forget the position.
            CraftOrderLog.logStep(level.getGameTime(), mob, state.name(), "RECOVER_SITE",
                    "left-behind " + siteBlockPos.toShortString(), CraftOrderLog.Outcome.SITE_RECOVER_FAILED);
        } else {
            placedFixtures.untrack(siteBlockPos);
        }
        siteBlockPos = null;
    }

    /**
     * Recovers every fixture this order placed that is still tracked and logs a summary; fixtures
     * already recovered were untracked earlier and are not touched again.
     */
    private void sweepPlacedFixtures(ServerLevel level) {
        // Nothing to sweep once every tracked fixture has been recovered.
        if (placedFixtures.isEmpty()) return;
        PlacedFixtureTracker.Summary s = placedFixtures.recoverAll(level, mob, null);
        CraftOrderLog.logStep(level.getGameTime(), mob, state.name(), "FIXTURE_CLEANUP",
                "tracked=" + s.tracked() + " inv=" + s.toInventory() + " dropped=" + s.dropped()
                        + " leftBehind=" + s.leftBehind() + " skipped=" + s.skipped(),
                s.leftBehind() > 0 ? CraftOrderLog.Outcome.SITE_RECOVER_FAILED : null);
    }

    /**
     * Swaps the first axe found in the inventory into the main hand and puts the previous hand
     * item into that slot; nothing changes if no axe is found or one is already held.
     */
    private void equipAxeIfAvailable() {
        if (mob.getMainHandItem().getItem() instanceof AxeItem) return;
        SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack candidate = inv.getItem(i);
            if (candidate.isEmpty() || !(candidate.getItem() instanceof AxeItem)) continue;
            ItemStack previousMainHand = mob.getMainHandItem().copy();
            mob.setItemSlot(EquipmentSlot.MAINHAND, candidate.copy());
            inv.setItem(i, previousMainHand);
            return;
        }
    }

    // --- chest lid animation --------------------------------------------------

    private void closeOpenedChest(ServerLevel level) {
        if (openedChestPos == null) return;
        setChestOpen(level, openedChestPos, false);
        openedChestPos = null;
    }

    /**
     * Plays the lid animation on the chest and, for a double chest, on its other half as well; the
     * sound plays only if at least one chest block entity was toggled.
     */
    private void setChestOpen(ServerLevel level, BlockPos pos, boolean open) {
        boolean triggered = toggleContainerAt(level, pos, open);
        BlockState st = level.getBlockState(pos);
        if (st.getBlock() instanceof ChestBlock && st.hasProperty(ChestBlock.TYPE)
                && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            // getConnectedDirection gives the side the other half is on, found from the chest's
            // facing and type.
            Direction connected = ChestBlock.getConnectedDirection(st);
            triggered |= toggleContainerAt(level, pos.relative(connected), open);
        }
        if (triggered) {
            // A random pitch between 0.9 and 1.0 at half volume.
            level.playSound(null, pos, open ? SoundEvents.CHEST_OPEN : SoundEvents.CHEST_CLOSE,
                    SoundSource.BLOCKS, 0.5F, level.random.nextFloat() * 0.1F + 0.9F);
        }
    }

    /**
     * Block event 1 sends the chest's open count, so 1 shows the lid open and 0 shows it closed; a
     * block without a chest block entity is skipped.
     */
    private boolean toggleContainerAt(ServerLevel level, BlockPos pos, boolean open) {
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity)) return false;
        BlockState st = level.getBlockState(pos);
        level.blockEvent(pos, st.getBlock(), 1, open ? 1 : 0);
        return true;
    }

    // --- action delay / notifications ------------------------------------------------------

    private void beginActionDelay(int ticks) {
        actionDelayTicks = ticks;
        actionDelayActive = ticks > 0;
    }

    /**
     * Returns true while the delay runs, looking at lookAt and swinging. With a delay of 28 the
     * first 27 calls return true, and the 28th clears the delay and returns false, so the caller
     * acts on that same tick.
     */
    private boolean tickActionDelay(@Nullable BlockPos lookAt) {
        if (!actionDelayActive) return false;
        mob.getNavigation().stop();
        if (lookAt != null) {
            mob.getLookControl().setLookAt(lookAt.getX() + 0.5, lookAt.getY() + 0.5, lookAt.getZ() + 0.5);
        }
        // A new swing starts only when the previous swing animation has finished.
        if (mob.getAttackAnim(1.0F) <= 0.0F) {
            mob.swing(InteractionHand.MAIN_HAND);
        }
        if (--actionDelayTicks > 0) return true;
        actionDelayActive = false;
        return false;
    }

    /**
     * Only an owner who is a player on this server is sent a message; the mob wraps the message
     * via ownerChatComponent.
     */
    private void notifyOwner(Component message) {
        if (mob.getOwner() instanceof ServerPlayer serverPlayer) {
            serverPlayer.sendSystemMessage(mob.ownerChatComponent(message));
        }
    }

    /**
     * Registry key of the item as text, used in logs and activity records.
     */
    private static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
