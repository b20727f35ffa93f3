// Stand-in for Minecraft's net.minecraft.core.component.DataComponents, written for this project (aicompanion); not Mojang's code.
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** The item data components the mod and the stand-in use. Persistent ones save to NBT under "components" of a saved stack. */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));
    /**
     * The name is saved as its plain text only, so its style, translation keys and siblings are
     * lost; Minecraft saves the whole text component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name",
            name -> StringTag.valueOf(name.getString()), tag -> Component.literal(tag.getAsString()));
    /**
     * No save or load function is given here, unlike Minecraft, where this component has a codec
     * and is saved with the stack.
     */
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("minecraft:max_stack_size", null, null);
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage", null, null);
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage",
            IntTag::valueOf, tag -> Integer.parseInt(tag.getAsString()));
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>("minecraft:food", null, null);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("minecraft:potion_contents",
            PotionContents::save, PotionContents::load);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments",
            ItemEnchantments::save, ItemEnchantments::load);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            new DataComponentType<>("minecraft:attribute_modifiers", null, null);

    private DataComponents() {
    }
}
