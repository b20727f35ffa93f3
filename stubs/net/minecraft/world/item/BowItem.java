// Stand-in for Minecraft's net.minecraft.world.item.BowItem, written for this project (aicompanion); not Mojang's code.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/** A bow: drawn like a held use (UseAnim.BOW). Mobs shoot through their own ranged attack. */
public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }
}
