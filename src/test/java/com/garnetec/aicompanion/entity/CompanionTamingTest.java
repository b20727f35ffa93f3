/*
 * Checks how companions are gained and capped at five per owner: hatching from a spawn egg gives
 * an untamed companion, interacting tames it, and spawn requests add more with roles by tame
 * order. Beyond five, both adding and taming are refused with a chat message. The cap also counts
 * companions that are unloaded or in another level.
 */
package com.garnetec.aicompanion.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.List;

import com.garnetec.aicompanion.AICompanionMod;
import com.garnetec.aicompanion.TestWorld;
import com.garnetec.aicompanion.network.SpawnCompanionPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CompanionTamingTest {

    /** The player uses a spawn egg on the floor: an untamed companion appears there. */
    private static CompanionEntity hatch(TestWorld world, ServerPlayer player, int x) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AICompanionMod.COMPANION_SPAWN_EGG.get()));
        // The egg is used on the top face of the block at y 63, so the companion appears in the
        // block above, at y 64.
        BlockPos floor = new BlockPos(x, 63, 0);
        player.gameMode.useItemOn(player, world.level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
        // Only the box of that block is searched, so a companion hatched elsewhere is not picked
        // up.
        return world.level.getEntitiesOfClass(CompanionEntity.class, new AABB(floor.above())).get(0);
    }

    @Test
    void eggTameAndAddGiveRolesInOrderUpToFive() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        CompanionEntity first = hatch(world, owner, 2);
        assertFalse(first.isTame());
        owner.interactOn(first, InteractionHand.MAIN_HAND);
        assertTrue(first.isOwnedBy(owner));

        // One companion is already owned, so four of the five requests succeed and the fifth is
        // refused.
        for (int i = 0; i < 5; i++) {
            TestWorld.send(owner, new SpawnCompanionPayload());
        }
        List<CompanionRole> roles = CompanionEntity.findOwnedTamed(owner).stream()
                .sorted(Comparator.comparingLong(CompanionEntity::getTameOrder)).map(CompanionEntity::getRole).toList();
        assertEquals(List.of(CompanionRole.COMBAT, CompanionRole.EXPLORER, CompanionRole.EXPLORER, CompanionRole.BASE,
                CompanionRole.BASE), roles);
        assertEquals(5, CompanionRosterSavedData.get(world.server).snapshotsFor(owner.getUUID()).size());
        String read = TestWorld.read(owner);
        assertTrue(read.contains("[コンパニオン] " + first.getDisplayName().getString() + " を追加しました"), read);
        // The last message is the refusal to add more, with the cap of five.
        assertTrue(read.endsWith("[コンパニオン] これ以上追加できません(上限5体)\n"), read);

        CompanionEntity sixth = hatch(world, owner, 4);
        owner.interactOn(sixth, InteractionHand.MAIN_HAND);
        // The sixth hatched companion stays untamed, and the refusal names taming rather than
        // adding.
        assertFalse(sixth.isTame());
        assertTrue(TestWorld.read(owner).endsWith("[コンパニオン] これ以上テイムできません(上限5体)\n"));
    }

    @Test
    void theLimitCountsCompanionsInOtherLevelsAndUnloadedOnes() {
        TestWorld world = new TestWorld();
        ServerPlayer owner = world.login("Steve", 0.5, 0.5);
        // These five requests fill the cap at once.
        for (int i = 0; i < 5; i++) {
            TestWorld.send(owner, new SpawnCompanionPayload());
        }
        // 戦闘役のチャンクがアンロードされ、持ち主はネザーへ: 5体とも名簿と他ワールドに残っている
        CompanionEntity.findOwnedTamed(owner).stream().filter(c -> c.getRole() == CompanionRole.COMBAT).findFirst()
                .orElseThrow().remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // In the Nether none of the five are loaded in the owner's level, and one was also
        // unloaded from its chunk.
        owner.teleportTo(world.server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0.0F, 0.0F);

        TestWorld.send(owner, new SpawnCompanionPayload());
        assertTrue(TestWorld.read(owner).endsWith("[コンパニオン] これ以上追加できません(上限5体)\n"), TestWorld.read(owner));
        // findOwnedTamed finds none here, yet the request is refused, so the cap is not taken from
        // this lookup alone.
        assertTrue(CompanionEntity.findOwnedTamed(owner).isEmpty());
    }
}
