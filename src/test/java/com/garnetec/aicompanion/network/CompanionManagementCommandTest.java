/*
 * Sends management orders to a companion by UUID and checks both the owner's last chat message and
 * the effect on the companion. The order helper sends the payload, compares the latest message,
 * then evaluates a condition, and uses the intent name to label either failure. The first test
 * runs its orders in sequence, so each one relies on the state the earlier ones left, including a
 * recall across dimensions and RadialCommandPayload addressed by entity id. The second test checks
 * role caps counted over all of the owner's companions.
 */
package com.garnetec.aicompanion.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;

import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.command.CommandIntent;
import com.garnetec.aicompanion.entity.CombatRangeMode;
import com.garnetec.aicompanion.entity.CompanionEntity;
import com.garnetec.aicompanion.entity.CompanionRole;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class CompanionManagementCommandTest {

    private static String last(ServerPlayer player) {
        return player.messages.get(player.messages.size() - 1).getString();
    }

    private static void order(ServerPlayer owner, CompanionEntity c, CommandIntent intent, String message, BooleanSupplier effect) {
        TestWorld.send(owner, new CompanionManagementCommandPayload(c.getUUID(), intent));
        assertEquals(message, last(owner), intent.name());
        assertTrue(effect.getAsBoolean(), intent.name());
    }

    @Test
    void everyOrderTakesEffectWithItsMessage() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity c = world.companion(owner, 2.5, 0.5);
        // The starting teleport-follow setting is read first, so the expected message and check
        // work whichever way it starts.
        boolean teleport = c.isTeleportFollowEnabled();

        order(owner, c, CommandIntent.SIT, "[コンパニオン] 座って待機します", c::isOrderedToSit);
        order(owner, c, CommandIntent.FOLLOW, "[コンパニオン] ついていきます", () -> !c.isOrderedToSit());
        order(owner, c, CommandIntent.RETREAT, "[コンパニオン] 離れます", c::isRetreatRequested);
        order(owner, c, CommandIntent.COMBAT_PASSIVE, "[コンパニオン] パッシブモードにします(反撃のみ)", () -> !c.isCombatModeActive());
        order(owner, c, CommandIntent.COMBAT_ACTIVE, "[コンパニオン] 積極的に戦います", c::isCombatModeActive);
        order(owner, c, CommandIntent.TOGGLE_TELEPORT_FOLLOW, teleport ? "[コンパニオン] 追従時テレポートを無効にします"
                : "[コンパニオン] 追従時テレポートを有効にします", () -> c.isTeleportFollowEnabled() != teleport);
        order(owner, c, CommandIntent.SET_RANGE_RANGED, "[コンパニオン] 遠隔モード(弓)にします",
                () -> c.getCombatRangeMode() == CombatRangeMode.RANGED);
        // Repeating RANGED gives the already-message and keeps the mode.
        order(owner, c, CommandIntent.SET_RANGE_RANGED, "[コンパニオン] 既に遠隔モード(弓)です", c::isRangedCombat);
        order(owner, c, CommandIntent.SET_RANGE_MELEE, "[コンパニオン] 近接モードにします", () -> !c.isRangedCombat());
        // The base-work toggle is refused while the role is not BASE, and it works once
        // SET_ROLE_BASE has run.
        order(owner, c, CommandIntent.TOGGLE_BASE_WORK, "[コンパニオン] 基本作業は拠点役だけの機能です", () -> !c.isBaseWorkEnabled());
        order(owner, c, CommandIntent.SET_ROLE_BASE, "[コンパニオン] 拠点役にしました", () -> c.getRole() == CompanionRole.BASE);
        order(owner, c, CommandIntent.TOGGLE_BASE_WORK, "[コンパニオン] 基本作業を開始します", c::isBaseWorkEnabled);
        // Without an organize area, START_ORGANIZE leaves work mode off.
        order(owner, c, CommandIntent.START_ORGANIZE, "[コンパニオン] 整理先エリアが未設定です", () -> !c.isWorkModeActive());
        order(owner, c, CommandIntent.TOGGLE_STORAGE_RANGE_VIS, "[コンパニオン] 収納範囲を表示します", c::isVisualizeStorageRange);
        // STOP_WORK_MODE also turns off the storage-range display switched on just before.
        order(owner, c, CommandIntent.STOP_WORK_MODE, "[コンパニオン] 作業を停止しました", () -> !c.isVisualizeStorageRange());
        // Moved 15 blocks away, so a distance under 1.0 afterwards means the recall brought it to
        // the owner.
        c.teleportTo(15.5, 64, 0.5);
        order(owner, c, CommandIntent.RECALL, "[コンパニオン] 帰還します", () -> c.distanceTo(owner) < 1.0);
        owner.teleportTo(world.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0.0F, 0.0F);
        // With the owner in the Nether, recall removes the overworld entity, and a Nether copy is
        // found again by the same UUID.
        order(owner, c, CommandIntent.RECALL, "[コンパニオン] 帰還します", c::isRemoved);
        CompanionEntity inNether = CompanionEntity.findOwnedByUuid(owner, c.getUUID());
        assertEquals(Level.NETHER, inNether.level().dimension());

        // Radial commands address by entity id, so the Nether copy's id must be used.
        TestWorld.send(owner, new RadialCommandPayload(inNether.getId(), CommandIntent.SIT));
        assertTrue(inNether.isOrderedToSit());
        order(owner, inNether, CommandIntent.DISBAND, "[コンパニオン] " + c.getDisplayName().getString() + " を削除しました",
                inNether::isRemoved);
        // -1 matches no entity, which gives the not-found message.
        TestWorld.send(owner, new RadialCommandPayload(-1, CommandIntent.FOLLOW));
        assertEquals("[コンパニオン] 指示できるコンパニオンが見つかりません", last(owner));
    }

    @Test
    void roleCapsCountEveryOwnedCompanion() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        // The caps in the messages are 2 BASE, 1 COMBAT and 2 EXPLORER, summing to 5, so five
        // spawns fill every role and each switch below hits a cap.
        for (int i = 0; i < 5; i++) {
            TestWorld.send(owner, new SpawnCompanionPayload());
        }
        List<CompanionEntity> owned = CompanionEntity.findOwnedTamed(owner);
        CompanionEntity combat = owned.stream().filter(c -> c.getRole() == CompanionRole.COMBAT).findFirst().orElseThrow();
        CompanionEntity base = owned.stream().filter(c -> c.getRole() == CompanionRole.BASE).findFirst().orElseThrow();

        order(owner, combat, CommandIntent.SET_ROLE_BASE, "[コンパニオン] 拠点役は上限(2体)に達しています",
                () -> combat.getRole() == CompanionRole.COMBAT);
        // Asking for the current role is answered with the already-message, not the cap message,
        // even though COMBAT is full.
        order(owner, combat, CommandIntent.SET_ROLE_COMBAT, "[コンパニオン] 既に戦闘役です", () -> true);
        order(owner, base, CommandIntent.SET_ROLE_COMBAT, "[コンパニオン] 戦闘役は上限(1体)に達しています",
                () -> base.getRole() == CompanionRole.BASE);
        order(owner, combat, CommandIntent.SET_ROLE_EXPLORER, "[コンパニオン] 探索役は上限(2体)に達しています",
                () -> combat.getRole() == CompanionRole.COMBAT);

        // a free place: the BASE one turns COMBAT once the COMBAT one is gone
        TestWorld.send(owner, new CompanionManagementCommandPayload(combat.getUUID(), CommandIntent.DISBAND));
        // The disband freed the single COMBAT place, so this switch now goes through.
        order(owner, base, CommandIntent.SET_ROLE_COMBAT, "[コンパニオン] 戦闘役にしました", () -> base.getRole() == CompanionRole.COMBAT);
    }
}
