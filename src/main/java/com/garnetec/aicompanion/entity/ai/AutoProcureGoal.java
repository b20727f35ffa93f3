/*
 * Obtains a tool that can harvest the companion's pending block state by moving through a fixed
 * ladder of stages: take a matching tool from a container in a confirmed protection area; mine
 * logs and stone to craft a stone tool; withdraw materials from those containers and craft; or
 * mine iron ore, smelt it in a temporary furnace and craft an iron tool. Each tick first checks
 * whether a suitable tool is already held, then the stage deadline, then runs one step of a
 * pending furnace, a pending crafting table, or the current stage. A non-null Outcome from any
 * step goes to failStage, which moves to the next usable stage or abandons the work. cleanup
 * closes any open chest, empties and recovers the furnace, and recovers every tracked fixture; it
 * runs on every stage change, on success and on stop.
 */
package com.garnetec.aicompanion.entity.ai;

import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.RectArea;
import com.garnetec.aicompanion.entity.ai.debug.ProcurementLog;
import com.garnetec.aicompanion.entity.ai.debug.ProcurementLog.Outcome;
import com.garnetec.aicompanion.entity.ai.pathfinding.CompanionAsyncPathNavigation;
import com.garnetec.aicompanion.entity.ai.procure.BaseSmeltFuelHelper;
import com.garnetec.aicompanion.entity.ai.procure.CraftingSiteHelper;
import com.garnetec.aicompanion.entity.ai.procure.InventoryCrafting;
import com.garnetec.aicompanion.entity.ai.procure.PlacedFixtureTracker;
import com.garnetec.aicompanion.entity.ai.procure.RecoveredItemStow;
import com.garnetec.aicompanion.entity.ai.procure.ToolCraftPlan;
import com.garnetec.aicompanion.entity.ai.procure.ToolCraftPlan.ToolKind;
import com.garnetec.aicompanion.entity.ai.work.ChestDepositSupport;
import com.garnetec.aicompanion.protection.ProtectionArea;
import com.garnetec.aicompanion.protection.ProtectionAreaManager;
import com.garnetec.aicompanion.protection.ProtectionAreaSavedData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 道具調達の Goal。
 *
 * <p>作業中に必要な道具が無く調達要求が出ている間({@link CompanionEntity#isProcurementActive})、
 * 保留中のブロックに合う道具を段ごとに用意する:
 * 1) 保護エリアのチェストから取る、2) 周囲の原木と石で木・石の道具を自作する、
 * 3) 保護エリアのチェストから材料を取って自作する、4) 鉄鉱石を掘り、かまどで製錬して鉄の道具を作る。
 * 用意できたら調達を終えて飼い主へ知らせ(作業ゴールが再開地点へ戻る)、どの段でも用意できなければ作業を中断する。
 * 作業台・かまどは一時的に置き、使い終えたら回収する。
 */
public class AutoProcureGoal extends Goal {

    /**
     * failStage advances by ordinal, so the order of these constants is the fallback order.
     */
    private enum Stage { CHEST, SELFCRAFT, CHEST_MATERIAL, IRON }

    /**
     * WALKING covers both moving toward a chest and waiting for its lid to open; only READY lets
     * the caller withdraw on that tick.
     */
    private enum ChestApproach { WALKING, READY, UNREACHABLE }

    /**
     * findNearest scans a box, not a sphere: 33 x 17 x 33 blocks centred on the mob.
     */
    private static final int SCAN_RADIUS_HORIZONTAL = 16;
    private static final int SCAN_RADIUS_VERTICAL = 8;
    private static final double MOVE_SPEED = 1.0;
    /**
     * Compared against squared block-position distance, so the limit is 6.25: an offset of (2,1,1)
     * gives 6 and is in reach, while (2,2,0) gives 8 and is not.
     */
    private static final double CHEST_REACH = 2.5;
    /**
     * Node-expansion budget handed to the navigation's goal-approach request when walking to a
     * block to mine.
     */
    private static final int MAX_EXPANSIONS = 1500;
    /** 1 つの対象(チェスト・ブロック)へ向かう猶予。超えたら見限る。 */
    private static final int APPROACH_GIVE_UP_TICKS = 400;
    /** 掘れずに見限ったブロックがこの数続いたら採掘失敗とする。 */
    private static final int MAX_MINING_FAILURES = 5;
    /**
     * Ticks spent in waitAt after opening a chest lid before items are taken.
     */
    private static final int LID_OPEN_DELAY_TICKS = 8;
    /**
     * Ticks spent in waitAt after placing a crafting table before the craft runs.
     */
    private static final int FIXTURE_ANIM_TICKS = 16;
    /** 作業台で 1 回作るときに手元に欲しい板材(作業台 4 + ツルハシ 3 + 棒 2)。 */
    private static final int TABLE_CRAFT_PLANKS = 9;
    /** 製錬の燃料に回す板材の上乗せ分。 */
    private static final int FUEL_PLANKS = 4;
    /**
     * Smelt wait per raw iron; with the margin, three raw iron give a deadline of 3 * 200 + 200 =
     * 800 ticks.
     */
    private static final int SMELT_TICKS_PER_ITEM = 200;
    private static final int SMELT_MARGIN_TICKS = 200;
    /** 燃料に回さない物(棒・作業台・木のツルハシ)。 */
    private static final Set<Item> FUEL_AVOID = Set.of(Items.STICK, Items.CRAFTING_TABLE, Items.WOODEN_PICKAXE);

    private final CompanionEntity mob;
    /**
     * Carries the break progress on the current mining target across ticks; it is aborted whenever
     * the target changes or is given up.
     */
    private final BlockBreakProgress breakProgress = new BlockBreakProgress();
    /**
     * Records every table or furnace this goal placed so that cleanup can take back any that the
     * normal path did not recover.
     */
    private final PlacedFixtureTracker placedFixtures = new PlacedFixtureTracker();

    /** 道具が必要なブロック状態(調達の対象)。 */
    @Nullable private BlockState needed;
    /** 作る道具の種類。石・鉄のどちらでも足りなければ null(自作できない)。 */
    @Nullable private ToolKind kind;
    /** 石では足りず鉄の道具が要るか。 */
    private boolean needIron;

    private Stage stage = Stage.CHEST;
    /**
     * Absolute game time at which the current stage fails with TIMEOUT; set by enterStage.
     */
    private long stageDeadlineGameTime;

    /**
     * Filled and sorted nearest-first only when a chest stage is entered; entries are removed
     * after one visit or a skip, so each chest is tried once per stage.
     */
    private final List<BlockPos> candidateChests = new ArrayList<>();
    /**
     * Separates "no container in any area" from "containers exist but none hold a match", which
     * lead to different outcomes.
     */
    private boolean areaHasContainer;
    /**
     * Counts skipped chests so that an empty candidate list reports an unreachable outcome rather
     * than a missing-item outcome.
     */
    private int unreachableChests;
    /**
     * The chest whose lid this goal opened; closeChest uses it to close that lid, and
     * approachChest uses it to open each lid only once.
     */
    @Nullable private BlockPos openedChestPos;

    @Nullable private BlockPos targetBlock;
    /**
     * Blocks given up on in this stage; findNearest skips them, and enterStage clears the set.
     */
    private final Set<BlockPos> failedBlocks = new HashSet<>();
    /**
     * Reset to 0 by each successful break, so only consecutive give-ups count toward
     * MAX_MINING_FAILURES.
     */
    private int miningFailures;
    /**
     * Shared by chest approach and block approach; it is reset on retarget, skip, chest close and
     * stage entry.
     */
    private int approachTicks;
    /**
     * Shared countdown for the chest-lid delay and the table animation; waitAt decrements it.
     */
    private int waitTicks;

    /**
     * A non-null value means a craft is pending, so tick runs tickTableCraft instead of the stage
     * step.
     */
    @Nullable private BlockPos tablePos;
    @Nullable private Function<SimpleContainer, InventoryCrafting.Result> tableCraft;
    private Outcome tableCraftFailure = Outcome.SELFCRAFT_CRAFT_FAILED;
    @Nullable private BlockPos furnacePos;
    /**
     * Number of raw iron loaded, which is also the output count tickSmelt waits for.
     */
    private int smeltCount;
    private long smeltDeadlineGameTime;

    /**
     * Filled in start from the blocks that ItemSourceBlockResolver links to cobblestone and raw
     * iron; stepMine tests whether a block belongs to these sets.
     */
    private Set<Block> cobbleSources = Set.of();
    private Set<Block> ironSources = Set.of();

    public AutoProcureGoal(CompanionEntity mob) {
        this.mob = mob;
        // Holds MOVE and LOOK so that other goals using those flags cannot run while procurement
        // walks and faces targets.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs only on the server; all world edits below cast the level to ServerLevel.
        return mob.isProcurementActive()
                && mob.getPendingToolBlockState() != null
                && mob.level() instanceof ServerLevel;
    }

    @Override
    public boolean canContinueToUse() {
        // stop sets needed to null, so once the goal stops it cannot continue until start reads
        // the pending state again.
        return mob.isProcurementActive() && needed != null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Every tick counter here (waits, approach give-up, deadlines) assumes one call per game
        // tick.
        return true;
    }

    @Override
    public void start() {
        needed = mob.getPendingToolBlockState();
        // Both loops keep the first match in ToolKind order, and the second loop assigns only if
        // the first found nothing. If neither finds a kind, kind stays null and every stage after
        // CHEST is skipped in failStage.
        kind = null;
        needIron = false;
        // 石で足りる種類を優先し、無ければ鉄で足りる種類を探す。
        for (ToolKind k : ToolKind.values()) {
            if (kind == null && new ItemStack(ToolCraftPlan.stoneItemFor(k)).isCorrectToolForDrops(needed)) kind = k;
        }
        for (ToolKind k : ToolKind.values()) {
            if (kind == null && new ItemStack(ToolCraftPlan.ironItemFor(k)).isCorrectToolForDrops(needed)) {
                kind = k;
                needIron = true;
            }
        }
        // Source blocks and the first stage are set up only on the server; start has no effect
        // elsewhere.
        if (mob.level() instanceof ServerLevel level) {
            cobbleSources = ItemSourceBlockResolver.resolve(level, Items.COBBLESTONE);
            ironSources = ItemSourceBlockResolver.resolve(level, Items.RAW_IRON);
            enterStage(level, Stage.CHEST);
        }
    }

    @Override
    public void stop() {
        // Cleanup runs first, so fixtures and the chest lid are dealt with before the target is
        // restored.
        if (mob.level() instanceof ServerLevel level) cleanup(level);
        // 割り込まれて止まった場合は、再開できるよう調達対象を戻しておく。
        if (mob.isProcurementActive() && needed != null) mob.setPendingToolBlockState(needed);
        // Clearing this makes canContinueToUse false and makes a leftover tick return early.
        needed = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        // 調達が終わった後も、次の選び直しまでの間に tick されることがある。
        if (!(mob.level() instanceof ServerLevel level) || needed == null || !mob.isProcurementActive()) return;
        long gt = level.getGameTime();
        // 採掘時の道具確認で保留が消えても、調達の対象は保つ。
        mob.setPendingToolBlockState(needed);
        // Success is checked before anything else, so a tool gained any way (from a chest, by
        // crafting or by picking one up) ends the goal even in the middle of a step.
        if (hasToolFor(needed)) {
            succeed(level, gt);
            return;
        }
        // The deadline is checked before the step, and failStage's cleanup takes back any table or
        // furnace left in progress.
        if (gt >= stageDeadlineGameTime) {
            failStage(level, gt, Outcome.TIMEOUT, "stage-deadline");
            return;
        }
        Outcome failure;
        // Fixture work comes before the stage step, the furnace before the table; craftAtTable and
        // startSmelt set these positions, so the next ticks finish that work before the stage
        // logic runs again.
        if (furnacePos != null) {
            failure = tickSmelt(level, gt);
        } else if (tablePos != null) {
            failure = tickTableCraft(level, gt);
        } else {
            failure = switch (stage) {
                case CHEST -> tickChest(level, gt);
                // Stage 2 crafts the chosen kind with no extra planks; stage 4 calls the same
                // routine with fuel planks.
                case SELFCRAFT -> stepStoneTool(level, kind, 0);
                case CHEST_MATERIAL -> tickChestMaterial(level, gt);
                case IRON -> stepIron(level, gt);
            };
        }
        if (failure != null) failStage(level, gt, failure, "");
    }

    // ---------------------------------------------------------------- stages

    private void enterStage(ServerLevel level, Stage next) {
        stage = next;
        // Deadlines in ticks, which at the standard 20 ticks per second are one, four, two and
        // eight minutes.
        stageDeadlineGameTime = level.getGameTime() + switch (next) {
            case CHEST -> 1200;
            case SELFCRAFT -> 4800;
            case CHEST_MATERIAL -> 2400;
            case IRON -> 9600;
        };
        // Per-stage mining and chest state starts fresh, so give-ups and skips from one stage do
        // not carry over to the next.
        targetBlock = null;
        failedBlocks.clear();
        miningFailures = 0;
        approachTicks = 0;
        unreachableChests = 0;
        candidateChests.clear();
        // Only the two chest stages fill the candidate list; for SELFCRAFT and IRON it stays
        // empty.
        if (next == Stage.CHEST) {
            scanAreaChests(level, s -> s.isCorrectToolForDrops(needed));
        } else if (next == Stage.CHEST_MATERIAL) {
            Item main = needIron ? Items.IRON_INGOT : Items.COBBLESTONE;
            scanAreaChests(level, s -> s.is(main) || s.is(ItemTags.LOGS) || s.is(ItemTags.PLANKS));
        }
        ProcurementLog.logStep(level.getGameTime(), mob, next.name(), "ENTER",
                "kind=" + kind + " iron=" + needIron + " chests=" + candidateChests.size(), null);
    }

    /** 段を失敗として記録し、次に使える段へ進む。使える段が無ければ作業を中断する。 */
    private void failStage(ServerLevel level, long gt, Outcome reason, String detail) {
        ProcurementLog.logStep(gt, mob, stage.name(), "FAILED", detail, reason);
        // Cleanup runs before the next stage starts, so a table, furnace or open chest from the
        // failed stage is dealt with first.
        cleanup(level);
        Stage next = stage;
        // Example: with needIron false, failing CHEST enters SELFCRAFT. With needIron true,
        // SELFCRAFT is logged as skipped and CHEST_MATERIAL is entered, then IRON after that. When
        // IRON fails, the loop body never runs.
        while (next.ordinal() + 1 < Stage.values().length) {
            next = Stage.values()[next.ordinal() + 1];
            boolean usable = kind != null && switch (next) {
                case SELFCRAFT -> !needIron;
                case IRON -> needIron;
                default -> true;
            };
            if (usable) {
                enterStage(level, next);
                return;
            }
            ProcurementLog.logStep(gt, mob, next.name(), "SKIP", "kind=" + kind,
                    next == Stage.SELFCRAFT ? Outcome.SELFCRAFT_UNSUPPORTED_TIER : null);
        }
        // A null kind means nothing could be crafted at any tier; otherwise every stage was tried.
        ToolRequirementHelper.reallyAbandon(mob, kind == null ? Outcome.SELFCRAFT_UNSUPPORTED_TIER : Outcome.ALL_STAGES_EXHAUSTED);
    }

    private void succeed(ServerLevel level, long gt) {
        // The outcome names the stage that was active when the tool was found, even if the tool
        // did not come from that stage's own work.
        Outcome outcome = switch (stage) {
            case CHEST -> Outcome.RESUMED_FROM_CHEST;
            case SELFCRAFT -> Outcome.RESUMED_FROM_SELFCRAFT;
            case CHEST_MATERIAL -> Outcome.RESUMED_FROM_CHEST_MATERIAL;
            case IRON -> Outcome.RESUMED_FROM_IRON_SELFCRAFT;
        };
        // Cleanup runs before procurement ends, so fixtures are recovered before the work goal
        // takes over again.
        cleanup(level);
        mob.endProcurement();
        ProcurementLog.logOutcome(gt, mob, outcome, "resume");
        ToolRequirementHelper.notifyProcurementSucceeded(mob, outcome);
    }

    /** 段 1: 保護エリアのチェストから合う道具を 1 つ取る。 */
    @Nullable
    private Outcome tickChest(ServerLevel level, long gt) {
        if (!areaHasContainer) return Outcome.NO_CHEST_IN_AREA;
        if (candidateChests.isEmpty()) {
            return unreachableChests > 0 ? Outcome.CHEST_UNREACHABLE : Outcome.NO_MATCHING_ITEM;
        }
        // The nearest remaining chest is always worked on first.
        BlockPos pos = candidateChests.get(0);
        ChestApproach approach = approachChest(level, pos);
        if (approach == ChestApproach.READY) {
            int got = withdraw(level, pos, s -> s.isCorrectToolForDrops(needed), 1);
            closeChest(level);
            // The chest is dropped after one visit even if got is 0; the tool, if one was taken,
            // is detected by hasToolFor on the next tick.
            candidateChests.remove(pos);
            ProcurementLog.logStep(gt, mob, stage.name(), "CHEST_TAKE", "chest=" + pos.toShortString() + " got=" + got, null);
            // -1 from withdraw means not even one item fit into the inventory.
            if (got < 0) return Outcome.INVENTORY_FULL;
        } else if (approach == ChestApproach.UNREACHABLE) {
            skipChest(gt, pos, Outcome.CHEST_UNREACHABLE);
        }
        return null;
    }

    /** 段 3: 保護エリアのチェストから材料(原木・板材と丸石/鉄インゴット)を取り、作業台で作る。 */
    @Nullable
    private Outcome tickChestMaterial(ServerLevel level, long gt) {
        Item main = needIron ? Items.IRON_INGOT : Items.COBBLESTONE;
        // mainShort can be 0 or negative when enough heads are already held, and then no main
        // material is withdrawn.
        int mainShort = headCount(kind) - InventoryCrafting.count(mob.getInventory(), main);
        // Once both the head material and the wood are enough, this stage stops visiting chests
        // and crafts.
        if (mainShort <= 0 && woodShortfall(false, 0) <= 0) {
            ToolKind k = kind;
            return needIron
                    ? craftAtTable(level, inv -> InventoryCrafting.craftIronTool(inv, k), Outcome.IRON_CRAFT_FAILED)
                    : craftAtTable(level, inv -> InventoryCrafting.craftStoneTool(inv, k), Outcome.SELFCRAFT_CRAFT_FAILED);
        }
        if (candidateChests.isEmpty()) {
            return unreachableChests > 0 ? Outcome.STAGE3_CHEST_UNREACHABLE : Outcome.STAGE3_NO_MATERIAL_IN_CHEST;
        }
        BlockPos pos = candidateChests.get(0);
        ChestApproach approach = approachChest(level, pos);
        if (approach == ChestApproach.READY) {
            // Each withdrawal runs only if the one before it did not report a full inventory, so
            // one -1 carries through to planks. Logs are rounded up to whole logs: a shortfall of
            // 6 takes (6 + 3) / 4 = 2 logs. The plank shortfall is worked out again after the logs
            // arrive, and if it is 0 or less, withdraw takes nothing.
            int got = mainShort > 0 ? withdraw(level, pos, s -> s.is(main), mainShort) : 0;
            int logs = got < 0 ? -1 : withdraw(level, pos, s -> s.is(ItemTags.LOGS), (woodShortfall(false, 0) + 3) / 4);
            int planks = logs < 0 ? -1 : withdraw(level, pos, s -> s.is(ItemTags.PLANKS), woodShortfall(false, 0));
            closeChest(level);
            candidateChests.remove(pos);
            ProcurementLog.logStep(gt, mob, stage.name(), "CHEST_TAKE",
                    "chest=" + pos.toShortString() + " main=" + got + " logs=" + logs + " planks=" + planks, null);
            if (planks < 0) return Outcome.INVENTORY_FULL;
        } else if (approach == ChestApproach.UNREACHABLE) {
            skipChest(gt, pos, Outcome.STAGE3_CHEST_UNREACHABLE);
        }
        return null;
    }

    /**
     * 段 2(と段 4 の石のツルハシ): 周囲の原木と石で石の道具(k)を作る 1 tick 分。
     * 丸石を掘る道具が無ければ先に木のツルハシを作る。進行中は null、行き詰まったらその理由。
     */
    @Nullable
    private Outcome stepStoneTool(ServerLevel level, ToolKind k, int extraPlanks) {
        // Steps run in order, one per tick, and each tick works them out again from the inventory:
        // wood first, then a wooden pickaxe if stone must be mined without a tool, then
        // cobblestone, then the tool itself.
        boolean needCobble = InventoryCrafting.count(mob.getInventory(), Items.COBBLESTONE) < headCount(k);
        boolean woodPick = needCobble && !hasToolFor(Blocks.STONE.defaultBlockState());
        if (woodShortfall(woodPick, extraPlanks) > 0) {
            return stepMine(level, s -> s.is(BlockTags.LOGS), Outcome.SELFCRAFT_NO_LOG_SOURCE, Outcome.SELFCRAFT_NO_LOG_SOURCE);
        }
        if (woodPick) return craftAtTable(level, InventoryCrafting::craftWoodenPickaxe, Outcome.SELFCRAFT_CRAFT_FAILED);
        if (needCobble) {
            return stepMine(level, s -> cobbleSources.contains(s.getBlock()),
                    Outcome.SELFCRAFT_NO_STONE_SOURCE, Outcome.SELFCRAFT_COBBLE_MINING_FAILED);
        }
        return craftAtTable(level, inv -> InventoryCrafting.craftStoneTool(inv, k), Outcome.SELFCRAFT_CRAFT_FAILED);
    }

    /** 段 4: 石のツルハシ → 原木(棒と燃料) → 鉄鉱石 → かまどで製錬 → 作業台で鉄の道具。 */
    @Nullable
    private Outcome stepIron(ServerLevel level, long gt) {
        SimpleContainer inv = mob.getInventory();
        // A stone pickaxe made here satisfies this check on the next tick; any stone-tool failure
        // is logged and then reported as the missing pickaxe.
        if (!hasToolFor(Blocks.IRON_ORE.defaultBlockState())) {
            Outcome pickaxe = stepStoneTool(level, ToolKind.PICKAXE, FUEL_PLANKS);
            if (pickaxe == null) return null;
            ProcurementLog.logStep(gt, mob, stage.name(), "STONE_PICKAXE", "", pickaxe);
            return Outcome.IRON_NO_STONE_PICKAXE;
        }
        int ingots = InventoryCrafting.count(inv, Items.IRON_INGOT);
        // want is the number of ingots still missing and can be 0 or negative, in which case
        // crafting goes ahead.
        int want = headCount(kind) - ingots;
        // The extra fuel planks are counted only while smelting is still needed.
        if (woodShortfall(false, want > 0 ? FUEL_PLANKS : 0) > 0) {
            return stepMine(level, s -> s.is(BlockTags.LOGS), Outcome.IRON_NO_STICK_SOURCE, Outcome.IRON_NO_STICK_SOURCE);
        }
        if (want > InventoryCrafting.count(inv, Items.RAW_IRON)) {
            return stepMine(level, s -> ironSources.contains(s.getBlock()),
                    Outcome.IRON_NO_ORE_SOURCE, Outcome.IRON_ORE_MINING_FAILED);
        }
        if (want > 0) {
            // Without a furnace item, eight stone crafting materials are gathered before
            // startSmelt places one.
            if (!InventoryCrafting.has(inv, Items.FURNACE, 1)
                    && InventoryCrafting.countTag(inv, ItemTags.STONE_CRAFTING_MATERIALS) < 8) {
                return stepMine(level, s -> cobbleSources.contains(s.getBlock()),
                        Outcome.IRON_NO_FURNACE_STONE_SOURCE, Outcome.IRON_FURNACE_COBBLE_MINING_FAILED);
            }
            return startSmelt(level, gt, want);
        }
        // kind cannot be null here, because failStage enters IRON only when kind is set.
        ToolKind k = kind;
        return craftAtTable(level, i -> InventoryCrafting.craftIronTool(i, k), Outcome.IRON_CRAFT_FAILED);
    }

    // ---------------------------------------------------------------- fixtures

    /** 一時的な作業台を置く。置けたら少し待ってから {@link #tickTableCraft} で作り、作業台を回収する。 */
    @Nullable
    private Outcome craftAtTable(ServerLevel level, Function<SimpleContainer, InventoryCrafting.Result> craft, Outcome craftFailure) {
        SimpleContainer inv = mob.getInventory();
        // Rounds up to whole logs, four planks each: holding 2 planks gives (9 - 2 + 3) / 4 = 2
        // logs, making 10 planks; holding 9 or more gives 0. The cut is capped at the logs
        // actually held.
        int logsToCut = Math.max(0, TABLE_CRAFT_PLANKS - InventoryCrafting.countTag(inv, ItemTags.PLANKS) + 3) / 4;
        InventoryCrafting.logsToPlanks(inv, Math.min(logsToCut, InventoryCrafting.countTag(inv, ItemTags.LOGS)));
        // 段 3 はチェストのそば(保護エリア内)で作るので、一時的な作業台に限り保護エリア内にも置く。
        CraftingSiteHelper.Placement placed = CraftingSiteHelper.tryPlaceFixtureFromStock(level, mob, Blocks.CRAFTING_TABLE,
                stage == Stage.CHEST_MATERIAL);
        if (!placed.ok()) {
            // Only the "no-space" reason counts as a space problem; any other reason is reported
            // as missing table material.
            return "no-space".equals(placed.failReason()) ? Outcome.SELFCRAFT_NO_TABLE_SPACE : Outcome.SELFCRAFT_NO_TABLE_MATERIAL;
        }
        tablePos = placed.pos();
        // The craft and its failure outcome are stored for tickTableCraft, which applies them
        // after the placement wait.
        tableCraft = craft;
        tableCraftFailure = craftFailure;
        placedFixtures.track(tablePos, Blocks.CRAFTING_TABLE);
        waitTicks = FIXTURE_ANIM_TICKS;
        ProcurementLog.logStep(level.getGameTime(), mob, stage.name(), "TABLE_PLACED", tablePos.toShortString(), null);
        return null;
    }

    @Nullable
    private Outcome tickTableCraft(ServerLevel level, long gt) {
        // With waitTicks at 16, waitAt returns true on 16 calls, so the craft runs on the 17th
        // tick after placement.
        if (waitAt(tablePos)) return null;
        SimpleContainer inv = mob.getInventory();
        // Converts planks to sticks once when fewer than two sticks are held.
        if (InventoryCrafting.count(inv, Items.STICK) < 2) InventoryCrafting.planksToSticks(inv, 1);
        // The craft runs before the table is taken back, and the table is recovered whatever the
        // result; clearing tablePos returns control to the stage step on the next tick.
        InventoryCrafting.Result result = tableCraft.apply(inv);
        if (CraftingSiteHelper.recover(level, mob, tablePos)) {
            placedFixtures.untrack(tablePos);
        } else {
            ProcurementLog.logStep(gt, mob, stage.name(), "TABLE_RECOVER", tablePos.toShortString(),
                    Outcome.SELFCRAFT_TABLE_RECOVER_FAILED);
        }
        tablePos = null;
        ProcurementLog.logStep(gt, mob, stage.name(), "CRAFTED", "result=" + result, null);
        // OK returns null rather than success; a finished tool is noticed by hasToolFor on the
        // next tick, and an intermediate item such as the wooden pickaxe lets the stage step
        // continue.
        return result == InventoryCrafting.Result.OK ? null : tableCraftFailure;
    }

    /** 一時的なかまどを置き、原石と燃料を入れる。焼き上がりは {@link #tickSmelt} で待つ。 */
    @Nullable
    private Outcome startSmelt(ServerLevel level, long gt, int want) {
        SimpleContainer inv = mob.getInventory();
        // 原木は板材にしておき、燃料を 1 種類にまとめる(2 本 = 8 枚で 12 個分焼ける)。
        InventoryCrafting.logsToPlanks(inv, Math.min(2, InventoryCrafting.countTag(inv, ItemTags.LOGS)));
        Item fuel = BaseSmeltFuelHelper.pickFuelItem(inv, FUEL_AVOID);
        // Items in FUEL_AVOID are never chosen or counted as fuel.
        if (fuel == null || BaseSmeltFuelHelper.countFuel(inv, FUEL_AVOID) <= 0) return Outcome.IRON_NO_FUEL;
        CraftingSiteHelper.Placement placed = CraftingSiteHelper.tryPlaceFixtureFromStock(level, mob, Blocks.FURNACE);
        if (!placed.ok()) {
            return "no-space".equals(placed.failReason()) ? Outcome.IRON_FURNACE_NO_SPACE : Outcome.IRON_FURNACE_NO_MATERIAL;
        }
        furnacePos = placed.pos();
        placedFixtures.track(furnacePos, Blocks.FURNACE);
        // The furnace is already tracked, so on this failure cleanup still recovers it.
        if (!(level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity furnace)) return Outcome.IRON_SMELT_FAILED;
        // Slot 0 is the input, 1 the fuel and 2 the output. The fuel count is want * 200 / burn
        // rounded up and capped at what is held: with 3 raw iron and a fuel of 300 burn ticks,
        // (600 + 299) / 300 = 2 items.
        smeltCount = want;
        InventoryCrafting.consumeItem(inv, Items.RAW_IRON, want);
        furnace.setItem(0, new ItemStack(Items.RAW_IRON, want));
        int burn = BaseSmeltFuelHelper.burnTicks(new ItemStack(fuel));
        int fuelCount = Math.min(InventoryCrafting.count(inv, fuel), (want * SMELT_TICKS_PER_ITEM + burn - 1) / burn);
        InventoryCrafting.consumeItem(inv, fuel, fuelCount);
        furnace.setItem(1, new ItemStack(fuel, fuelCount));
        furnace.setChanged();
        smeltDeadlineGameTime = gt + (long) want * SMELT_TICKS_PER_ITEM + SMELT_MARGIN_TICKS;
        ProcurementLog.logStep(gt, mob, stage.name(), "FURNACE_LOADED",
                furnacePos.toShortString() + " raw=" + want + " fuel=" + fuelCount + "x" + fuel, null);
        return null;
    }

    @Nullable
    private Outcome tickSmelt(ServerLevel level, long gt) {
        // Called only to face the furnace and swing; its return value is ignored here.
        waitAt(furnacePos);
        // Waiting goes on while output is below smeltCount and the deadline has not passed; if the
        // block entity is gone, the contents are collected at once.
        if (level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity furnace
                && furnace.getItem(2).getCount() < smeltCount && gt < smeltDeadlineGameTime) {
            return null;
        }
        int made = takeFurnaceBack(level);
        ProcurementLog.logStep(gt, mob, stage.name(), "SMELTED", "ingots=" + made, made > 0 ? null : Outcome.IRON_SMELT_FAILED);
        // A partial batch still counts as progress: stepIron works want out again and may smelt
        // more.
        return made > 0 ? null : Outcome.IRON_SMELT_FAILED;
    }

    /** かまどの中身を手元へ戻し、かまどを回収する。焼き上がった数を返す。 */
    private int takeFurnaceBack(ServerLevel level) {
        int made = 0;
        if (level.getBlockEntity(furnacePos) instanceof AbstractFurnaceBlockEntity furnace) {
            // The output count is read before the slots are cleared; input, fuel and output are
            // all returned, so unsmelted raw iron and unburnt fuel come back too.
            made = furnace.getItem(2).getCount();
            for (int slot = 0; slot < 3; slot++) {
                RecoveredItemStow.stowBlock(mob, furnace.getItem(slot).copy());
                furnace.setItem(slot, ItemStack.EMPTY);
            }
        }
        if (CraftingSiteHelper.recoverFixture(level, mob, furnacePos, Blocks.FURNACE)) {
            placedFixtures.untrack(furnacePos);
        } else {
            ProcurementLog.logStep(level.getGameTime(), mob, stage.name(), "FURNACE_RECOVER", furnacePos.toShortString(),
                    Outcome.IRON_FURNACE_RECOVER_FAILED);
        }
        // Cleared whether or not recovery worked, so tick returns to the stage step; a furnace
        // left in place is reported only in the log.
        furnacePos = null;
        return made;
    }

    /** 設置物の前で手を動かして待つ。待ち中は true。 */
    private boolean waitAt(BlockPos pos) {
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (mob.getAttackAnim(1.0F) <= 0.0F) mob.swing(InteractionHand.MAIN_HAND);
        // Post-decrement: it returns true while the counter was still positive, and it keeps
        // counting below zero once the wait is over.
        return waitTicks-- > 0;
    }

    private void cleanup(ServerLevel level) {
        breakProgress.abort(level, mob);
        closeChest(level);
        targetBlock = null;
        // Only a pending furnace needs its contents taken back; a pending table is just cleared
        // here, and recoverAll takes back whatever is still tracked.
        if (furnacePos != null) takeFurnaceBack(level);
        tablePos = null;
        if (!placedFixtures.isEmpty()) {
            PlacedFixtureTracker.Summary s = placedFixtures.recoverAll(level, mob, null);
            ProcurementLog.logStep(level.getGameTime(), mob, stage.name(), "FIXTURE_CLEANUP",
                    "tracked=" + s.tracked() + " leftBehind=" + s.leftBehind(),
                    s.leftBehind() > 0 ? Outcome.FIXTURE_LEFT_BEHIND : null);
        }
        // Resets the mining and approach hints that stepMine and approachChest set on the mob.
        mob.setBreakingGoalBlock(false);
        mob.setWorkApproachDistanceSq(0.0);
    }

    // ---------------------------------------------------------------- mining

    /**
     * source に合う近くのブロックを 1 つずつ掘る 1 tick 分(ドロップは BlockBreakProgress が拾う)。
     * 見つからなければ none、掘れずに見限るのが続けば failed。それ以外は null。
     */
    @Nullable
    private Outcome stepMine(ServerLevel level, Predicate<BlockState> source, Outcome none, Outcome failed) {
        // After five consecutive give-ups this step fails straight away until the stage changes.
        if (miningFailures >= MAX_MINING_FAILURES) return failed;
        // A new target is chosen when there is none or when the block no longer matches, for
        // example because something else broke it.
        if (targetBlock == null || !source.test(level.getBlockState(targetBlock))) {
            breakProgress.abort(level, mob);
            targetBlock = findNearest(level, source);
            approachTicks = 0;
            // No candidate at all gives none; if candidates existed but were all given up, the
            // result is failed.
            if (targetBlock == null) return failedBlocks.isEmpty() ? none : failed;
        }
        BlockPos pos = targetBlock;
        double reach = mob.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double distSqr = mob.blockPosition().distSqr(pos);
        // Mining starts only when the block is within the interaction range and a clear path
        // reaches it; otherwise the mob keeps approaching.
        if (distSqr > reach * reach || !TerrainShapingHelper.hasClearPathTo(level, mob, pos)) {
            mob.setBreakingGoalBlock(false);
            mob.setWorkApproachDistanceSq(distSqr);
            CompanionAsyncPathNavigation nav = (CompanionAsyncPathNavigation) mob.getNavigation();
            nav.requestGoalApproach(pos, 1.05, MAX_EXPANSIONS, MOVE_SPEED);
            // approachTicks is reset only when a new target is chosen, so 400 ticks of failed
            // approaching give up the block.
            if (nav.consumeLastBlockedReason() != null || nav.isPositionStuck() || ++approachTicks > APPROACH_GIVE_UP_TICKS) {
                giveUpBlock(level, pos, "unreachable");
            }
            return null;
        }
        mob.getNavigation().stop();
        mob.setBreakingGoalBlock(true);
        mob.setWorkApproachDistanceSq(0.0);
        mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        BlockBreakProgress.Result result = breakProgress.tick(level, mob, pos);
        if (result == BlockBreakProgress.Result.BROKEN) {
            ProcurementLog.logStep(level.getGameTime(), mob, stage.name(), "MINED", pos.toShortString(), null);
            targetBlock = null;
            miningFailures = 0;
        } else if (result != BlockBreakProgress.Result.IN_PROGRESS) {
            giveUpBlock(level, pos, result.name());
        }
        return null;
    }

    private void giveUpBlock(ServerLevel level, BlockPos pos, String why) {
        ProcurementLog.logStep(level.getGameTime(), mob, stage.name(), "BLOCK_SKIP", pos.toShortString() + " " + why, null);
        // Stored immutable so that membership in the set cannot change later.
        failedBlocks.add(pos.immutable());
        miningFailures++;
        targetBlock = null;
        breakProgress.abort(level, mob);
        mob.getNavigation().stop();
    }

    @Nullable
    private BlockPos findNearest(ServerLevel level, Predicate<BlockState> source) {
        BlockPos center = mob.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(
                center.offset(-SCAN_RADIUS_HORIZONTAL, -SCAN_RADIUS_VERTICAL, -SCAN_RADIUS_HORIZONTAL),
                center.offset(SCAN_RADIUS_HORIZONTAL, SCAN_RADIUS_VERTICAL, SCAN_RADIUS_HORIZONTAL))) {
            double dist = center.distSqr(pos);
            // The cheap distance test runs first; on a tie the earlier position stays, because
            // only strictly closer blocks replace the best.
            if (dist >= bestDist || !level.isLoaded(pos) || failedBlocks.contains(pos)) continue;
            // 足元の縦穴は掘らない(穴に落ちると作業台やかまどを置く場所が無くなる)。
            if (pos.getX() == center.getX() && pos.getZ() == center.getZ() && pos.getY() < center.getY()) continue;
            // Blocks inside protection areas are never chosen for mining.
            if (!source.test(level.getBlockState(pos)) || ProtectionAreaManager.isProtected(level, pos)) continue;
            best = pos.immutable();
            bestDist = dist;
        }
        return best;
    }

    // ---------------------------------------------------------------- chests

    /** 確定済み保護エリアのコンテナのうち、wanted に合う物を持つものを近い順に候補にする。 */
    private void scanAreaChests(ServerLevel level, Predicate<ItemStack> wanted) {
        areaHasContainer = false;
        for (ProtectionArea area : ProtectionAreaSavedData.get(level).getConfirmedAreas()) {
            for (BlockPos pos : ChestDepositSupport.scanAreaChests(level, new RectArea(area.pointA(), area.pointB()))) {
                // Set true for any container in any confirmed area, even one without a matching
                // item.
                areaHasContainer = true;
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
                // A container is added once, at its first matching slot; a position with no item
                // handler is counted but never added.
                for (int slot = 0; handler != null && slot < handler.getSlots(); slot++) {
                    if (wanted.test(handler.getStackInSlot(slot))) {
                        candidateChests.add(pos);
                        break;
                    }
                }
            }
        }
        // Sorted by squared distance from the mob's position at scan time and not sorted again
        // later.
        candidateChests.sort(Comparator.comparingDouble(mob.blockPosition()::distSqr));
    }

    private ChestApproach approachChest(ServerLevel level, BlockPos pos) {
        // A position that no longer has an item handler is treated as unreachable.
        if (level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) == null) return ChestApproach.UNREACHABLE;
        double distSqr = mob.blockPosition().distSqr(pos);
        if (distSqr > CHEST_REACH * CHEST_REACH) {
            CompanionAsyncPathNavigation nav = (CompanionAsyncPathNavigation) mob.getNavigation();
            // Stuck or over 400 ticks of walking gives up this chest; skipChest then resets the
            // counter for the next one.
            if (nav.isPositionStuck() || ++approachTicks > APPROACH_GIVE_UP_TICKS) return ChestApproach.UNREACHABLE;
            mob.setWorkApproachDistanceSq(distSqr);
            nav.requestWalkOnlyApproach(pos, 0.0, MOVE_SPEED);
            mob.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            return ChestApproach.WALKING;
        }
        mob.setWorkApproachDistanceSq(0.0);
        // The lid opens once per chest. The first call sets waitTicks to 8, waitAt returns true
        // for 8 calls, and READY comes on the 9th.
        if (!pos.equals(openedChestPos)) {
            ChestDepositSupport.setChestOpen(level, pos, true);
            openedChestPos = pos;
            waitTicks = LID_OPEN_DELAY_TICKS;
        }
        return waitAt(pos) ? ChestApproach.WALKING : ChestApproach.READY;
    }

    private void skipChest(long gt, BlockPos pos, Outcome reason) {
        ProcurementLog.logStep(gt, mob, stage.name(), "CHEST_SKIP", "chest=" + pos.toShortString(), reason);
        candidateChests.remove(pos);
        // Counted so that a list emptied by skips reports an unreachable outcome.
        unreachableChests++;
        approachTicks = 0;
        mob.getNavigation().stop();
    }

    private void closeChest(ServerLevel level) {
        if (openedChestPos == null) return;
        ChestDepositSupport.setChestOpen(level, openedChestPos, false);
        openedChestPos = null;
        approachTicks = 0;
    }

    /** match に合う物をチェストから max 個まで取る。何も入らないほどインベントリが一杯なら -1。 */
    private int withdraw(ServerLevel level, BlockPos pos, Predicate<ItemStack> match, int max) {
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        int taken = 0;
        for (int slot = 0; handler != null && slot < handler.getSlots() && taken < max; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty() || !match.test(inSlot)) continue;
            // Each slot is first simulated, then moved into the inventory, and only the amount the
            // inventory accepted is actually taken from the chest. Example: max 3 and 5 in the
            // slot, the inventory takes 2, so 2 are taken and 2 is returned.
            ItemStack simulated = handler.extractItem(slot, Math.min(max - taken, inSlot.getCount()), true);
            ItemStack remainder = mob.getInventory().addItem(simulated.copy());
            int accepted = simulated.getCount() - remainder.getCount();
            if (accepted > 0) {
                handler.extractItem(slot, accepted, false);
                taken += accepted;
            }
            // A leftover means the inventory is full, so the search stops; -1 only when nothing at
            // all was taken.
            if (!remainder.isEmpty()) return taken > 0 ? taken : -1;
        }
        return taken;
    }

    // ---------------------------------------------------------------- inventory

    /** 主手かインベントリに state を正しく壊せる道具があるか。 */
    private boolean hasToolFor(BlockState state) {
        // Checks the main hand and then every inventory slot.
        if (mob.getMainHandItem().isCorrectToolForDrops(state)) return true;
        SimpleContainer inv = mob.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isCorrectToolForDrops(state)) return true;
        }
        return false;
    }

    /**
     * 作業台・棒・(木のツルハシ)と extraPlanks を作るのに足りない板材の数(原木は 4 枚と数える)。
     * 0 以下なら足りている。
     */
    private int woodShortfall(boolean woodPick, int extraPlanks) {
        SimpleContainer inv = mob.getInventory();
        // Sticks are made four from two planks, so the plank count is rounded to whole batches.
        // Example: woodPick with no sticks, no table, no planks and no logs gives 4 + 3 + 2 = 9
        // planks short; two logs count as 8, leaving 1, so another log is still mined.
        int sticksShort = Math.max(0, (woodPick ? 4 : 2) - InventoryCrafting.count(inv, Items.STICK));
        int planksNeeded = (InventoryCrafting.has(inv, Items.CRAFTING_TABLE, 1) ? 0 : 4) + (woodPick ? 3 : 0)
                + (sticksShort + 3) / 4 * 2 + extraPlanks;
        return planksNeeded - InventoryCrafting.countTag(inv, ItemTags.PLANKS)
                - InventoryCrafting.countTag(inv, ItemTags.LOGS) * 4;
    }

    /** 道具の頭に使う丸石/鉄インゴットの数(ツルハシ・斧 3、クワ 2、シャベル 1)。 */
    private static int headCount(ToolKind k) {
        // The switch lists all four kinds, so every ToolKind has a head count.
        return switch (k) {
            case PICKAXE, AXE -> 3;
            case HOE -> 2;
            case SHOVEL -> 1;
        };
    }
}
