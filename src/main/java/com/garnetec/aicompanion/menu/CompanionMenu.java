/*
 * Builds the container screen for a companion: 37 companion slots (six equipment slots backed by
 * the entity's own equipment, an 18-slot backpack, two food, two potion and a nine-slot pouch)
 * followed by the player's 27 main and 9 hotbar slots. The constructor calls startOpen on four
 * companion containers and removed calls stopOpen on them, so the two must stay paired.
 * Shift-click in quickMoveStack sends companion items to the player inventory. It routes player
 * items first to an empty or worse armour slot, then to the companion storage slots, then between
 * main inventory and hotbar.
 */
package com.garnetec.aicompanion.menu;

import com.garnetec.aicompanion.entity.CompanionEntity;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CompanionMenu extends AbstractContainerMenu {

    /** Equipment slots: Head, Chest, Legs, Feet, Main Hand, Off Hand (top-left, left column). */
    private static final EquipmentSlot[] EQUIPMENT_ORDER = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND,
            EquipmentSlot.OFFHAND
    };
    private static final int EQUIP_SLOT_COUNT = EQUIPMENT_ORDER.length;

    private static final int FOOD_SLOT_COUNT = 2;
    private static final int BACKPACK_SLOT_COUNT = 18;
    private static final int POUCH_SLOT_COUNT = 9;
    private static final int POTION_SLOT_COUNT = 2;

    /**
     * Menu indices run in blocks: equipment 0-5, backpack 6-23, food 24-25, potions 26-27, pouch
     * 28-36; each start is the previous end, so changing one count shifts every later block.
     */
    public static final int BACKPACK_START = EQUIP_SLOT_COUNT;
    private static final int BACKPACK_END = BACKPACK_START + BACKPACK_SLOT_COUNT;         // 24
    public static final int FOOD_START = BACKPACK_END;
    private static final int FOOD_END = FOOD_START + FOOD_SLOT_COUNT;                      // 26
    public static final int POTION_START = FOOD_END;
    private static final int POTION_END = POTION_START + POTION_SLOT_COUNT;               // 28
    public static final int POUCH_START = POTION_END;
    private static final int POUCH_END = POUCH_START + POUCH_SLOT_COUNT;                  // 37
    /**
     * Also the first player-inventory index: player main slots are 37-63 and hotbar 64-72, which
     * quickMoveStack relies on.
     */
    private static final int COMPANION_SLOT_COUNT = POUCH_END;                            // 37

    /** Menu slot indices of the hand slots. */
    public static final int MAINHAND_SLOT_INDEX = 4;
    /**
     * Both values must match the MAINHAND and OFFHAND positions in EQUIPMENT_ORDER.
     */
    public static final int OFFHAND_SLOT_INDEX = 5;

    public static final ResourceLocation[] EQUIP_SLOT_ICONS = {
            InventoryMenu.EMPTY_ARMOR_SLOT_HELMET,
            InventoryMenu.EMPTY_ARMOR_SLOT_CHESTPLATE,
            InventoryMenu.EMPTY_ARMOR_SLOT_LEGGINGS,
            InventoryMenu.EMPTY_ARMOR_SLOT_BOOTS,
            ResourceLocation.withDefaultNamespace("item/empty_slot_sword"),
            InventoryMenu.EMPTY_ARMOR_SLOT_SHIELD
    };

    public static final ResourceLocation FOOD_SLOT_ICON =
            ResourceLocation.fromNamespaceAndPath("aicompanion", "item/empty_slot_food");

    public static final ResourceLocation POTION_SLOT_ICON =
            ResourceLocation.fromNamespaceAndPath("aicompanion", "item/empty_slot_potion");

    public static final ResourceLocation POUCH_SLOT_ICON =
            ResourceLocation.fromNamespaceAndPath("aicompanion", "item/empty_slot_pouch");

    // Layout
    public static final int BOTTOM_AREA_X = 116;
    /**
     * Food, potion and pouch rows start at this y, below the three backpack rows at y 8, 26 and
     * 44.
     */
    public static final int BOTTOM_AREA_Y = 62;
    public static final int FOOD_COLUMN_X = BOTTOM_AREA_X;
    public static final int POTION_COLUMN_X = BOTTOM_AREA_X + 18;
    /**
     * The pouch grid covers x 170-206 and y 62-98 for its three columns and three rows.
     */
    public static final int POUCH_AREA_X = 170;
    public static final int POUCH_AREA_COLS = 3;
    public static final int PLAYER_INV_X = 35;

    private final CompanionEntity companion;

    public CompanionMenu(int containerId, Inventory playerInventory, CompanionEntity companion) {
        super(ModMenuTypes.COMPANION_MENU.get(), containerId);
        this.companion = companion;

        // Equipment is read and written on the entity itself through EquipmentContainer, while the
        // other four are the companion's own containers and get startOpen here, matched by
        // stopOpen in removed.
        Container equipmentContainer = new EquipmentContainer(companion);
        Container foodContainer = companion.getFoodInventory();
        Container backpack = companion.getInventory();
        Container pouch = companion.getPouchInventory();
        Container potion = companion.getPotionInventory();

        foodContainer.startOpen(playerInventory.player);
        backpack.startOpen(playerInventory.player);
        pouch.startOpen(playerInventory.player);
        potion.startOpen(playerInventory.player);

        // Equipment (left column, 0-5)
        for (int i = 0; i < EQUIP_SLOT_COUNT; i++) {
            EquipmentSlot equipmentSlot = EQUIPMENT_ORDER[i];
            // Column at x 8; y grows by 18 per slot, so slot 5 (off hand) sits at y 98.
            Slot equipSlot = this.addSlot(new CompanionEquipSlot(equipmentContainer, companion, equipmentSlot, i, 8, 8 + i * 18));
            equipSlot.setBackground(InventoryMenu.BLOCK_ATLAS, EQUIP_SLOT_ICONS[i]);
        }

        // Backpack (3 rows x 6 columns, 6-23)
        for (int i = 0; i < BACKPACK_SLOT_COUNT; i++) {
            // Six columns per row: backpack index 7 gives col 1, row 1, so x 134, y 26.
            int col = i % 6;
            int row = i / 6;
            this.addSlot(new Slot(backpack, i, BOTTOM_AREA_X + col * 18, 8 + row * 18));
        }

        // Food (2 vertical slots, 24-25)
        for (int i = 0; i < FOOD_SLOT_COUNT; i++) {
            this.addSlot(new CompanionFoodSlot(foodContainer, i, FOOD_COLUMN_X, BOTTOM_AREA_Y + i * 18))
                    .setBackground(InventoryMenu.BLOCK_ATLAS, FOOD_SLOT_ICON);
        }

        // Potions (2 vertical slots, 26-27)
        for (int i = 0; i < POTION_SLOT_COUNT; i++) {
            this.addSlot(new CompanionPotionSlot(potion, i, POTION_COLUMN_X, BOTTOM_AREA_Y + i * 18))
                    .setBackground(InventoryMenu.BLOCK_ATLAS, POTION_SLOT_ICON);
        }

        // Pouch (3x3, 28-36)
        for (int i = 0; i < POUCH_SLOT_COUNT; i++) {
            int col = i % POUCH_AREA_COLS;
            int row = i / POUCH_AREA_COLS;
            this.addSlot(new Slot(pouch, i, POUCH_AREA_X + col * 18, BOTTOM_AREA_Y + row * 18))
                    .setBackground(InventoryMenu.BLOCK_ATLAS, POUCH_SLOT_ICON);
        }

        // Player inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container index col + row * 9 + 9 skips the hotbar (0-8), so row 0 col 0 is
                // player inventory index 9 at menu slot 37.
                this.addSlot(new Slot(playerInventory, col + row * 9 + 9, PLAYER_INV_X + col * 18, 124 + row * 18));
            }
        }
        // Hotbar indices 0-8 become menu slots 64-72, added after the main rows, matching the
        // ranges quickMoveStack computes.
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInventory, col, PLAYER_INV_X + col * 18, 182));
        }
    }

    public CompanionEntity getCompanion() {
        return this.companion;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the companion dies, is not owned by this player, or is beyond the
        // 4.0 interaction range.
        return this.companion.isAlive() && this.companion.isOwnedBy(player) && player.canInteractWithEntity(this.companion, 4.0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return result;
        }

        ItemStack original = slot.getItem();
        result = original.copy();

        // Companion slots 0-36 go to the player inventory, filling from the hotbar end because
        // reverse is true.
        if (index < COMPANION_SLOT_COUNT) {
            if (!this.moveItemStackTo(original, COMPANION_SLOT_COUNT, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else {
            boolean moved = false;
            // Hand-slot items are not equipped here; they fall through to the companion storage
            // slots.
            EquipmentSlot targetEquipSlot = this.companion.getEquipmentSlotForItem(original);
            if (targetEquipSlot != EquipmentSlot.MAINHAND && targetEquipSlot != EquipmentSlot.OFFHAND) {
                int equipIndex = indexOf(targetEquipSlot);
                Slot equipSlot = this.getSlot(equipIndex);
                // An empty matching armour slot takes the stack directly; an occupied one is
                // swapped only when isBetterEquipment prefers the incoming item.
                if (equipSlot.mayPlace(original)) {
                    if (!equipSlot.hasItem()) {
                        moved = this.moveItemStackTo(original, equipIndex, equipIndex + 1, false);
                    } else if (CompanionEntity.isBetterEquipment(original, equipSlot.getItem(), targetEquipSlot)) {
                        moved = this.tryUpgradeEquipment(equipSlot, original);
                    }
                }
            }

            if (!moved) {
                // Next target is indices 6-36; moveItemStackTo checks mayPlace before filling an
                // empty slot, so the food and potion slots only take their own kind.
                moved = this.moveItemStackTo(original, EQUIP_SLOT_COUNT, COMPANION_SLOT_COUNT, false);
            }
            if (!moved) {
                // Fallback for items the companion cannot take: main inventory (37-63) moves to
                // the hotbar (64-72) and the hotbar moves to the main inventory.
                int mainStart = COMPANION_SLOT_COUNT;
                int mainEnd = mainStart + 27;
                int hotbarEnd = mainEnd + 9;
                if (index >= mainStart && index < mainEnd) {
                    moved = this.moveItemStackTo(original, mainEnd, hotbarEnd, false);
                } else if (index >= mainEnd && index < hotbarEnd) {
                    moved = this.moveItemStackTo(original, mainStart, mainEnd, false);
                }
            }
            if (!moved) {
                return ItemStack.EMPTY;
            }
        }

        // A fully moved stack clears the slot through setByPlayer; a partly moved one only marks
        // the slot changed.
        if (original.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning EMPTY when the count did not change signals that nothing moved; on success the
        // copy taken before moving is returned.
        if (original.getCount() == result.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, original);
        return result;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with the four startOpen calls in the constructor; the equipment adapter was never
        // opened, so it is not closed.
        this.companion.getInventory().stopOpen(player);
        this.companion.getFoodInventory().stopOpen(player);
        this.companion.getPouchInventory().stopOpen(player);
        this.companion.getPotionInventory().stopOpen(player);
    }

    /**
     * Swaps in one incoming item: the worn piece is copied, cleared, then offered to every slot
     * from index 6 on. If any of it remains, the slot gets the worn piece back and false lets
     * quickMoveStack try other targets; otherwise one incoming item is equipped and incoming
     * shrinks by one.
     */
    private boolean tryUpgradeEquipment(Slot equipSlot, ItemStack incoming) {
        ItemStack current = equipSlot.getItem().copy();
        equipSlot.setByPlayer(ItemStack.EMPTY);
        ItemStack toStore = current.copy();
        this.moveItemStackTo(toStore, EQUIP_SLOT_COUNT, this.slots.size(), false);
        if (!toStore.isEmpty()) {
            equipSlot.setByPlayer(current);
            return false;
        }
        ItemStack toEquip = incoming.copy();
        toEquip.setCount(1);
        equipSlot.setByPlayer(toEquip);
        incoming.shrink(1);
        return true;
    }

    /**
     * Maps an equipment type to its menu index, e.g. LEGS gives 2; types not in EQUIPMENT_ORDER
     * throw.
     */
    private static int indexOf(EquipmentSlot equipmentSlot) {
        for (int i = 0; i < EQUIPMENT_ORDER.length; i++) {
            if (EQUIPMENT_ORDER[i] == equipmentSlot) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unsupported equipment slot: " + equipmentSlot);
    }

    // ===== Inner classes =====

    /** Adapts the companion's 6 equipment slots into a Container for the menu. */
    private static final class EquipmentContainer implements Container {
        /**
         * Holds no items itself; every read and write goes straight to the companion's equipment,
         * so changes show on the entity at once.
         */
        private final CompanionEntity companion;

        private EquipmentContainer(CompanionEntity companion) {
            this.companion = companion;
        }

        @Override public int getContainerSize() { return EQUIP_SLOT_COUNT; }

        @Override
        public boolean isEmpty() {
            for (EquipmentSlot slot : EQUIPMENT_ORDER) {
                if (!this.companion.getItemBySlot(slot).isEmpty()) return false;
            }
            return true;
        }

        @Override public ItemStack getItem(int slot) { return this.companion.getItemBySlot(EQUIPMENT_ORDER[slot]); }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack current = this.getItem(slot);
            // split takes up to amount from the live stack; the shrunk remainder is written back
            // through setItemSlot so the entity sees the new count.
            ItemStack split = current.split(amount);
            if (!split.isEmpty()) this.companion.setItemSlot(EQUIPMENT_ORDER[slot], current);
            return split;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack current = this.getItem(slot);
            this.companion.setItemSlot(EQUIPMENT_ORDER[slot], ItemStack.EMPTY);
            return current;
        }

        @Override public void setItem(int slot, ItemStack stack) { this.companion.setItemSlot(EQUIPMENT_ORDER[slot], stack); }
        /**
         * Left empty because there is no separate storage to mark as changed.
         */
        @Override public void setChanged() { }
        /**
         * Unlike the menu's own check, this one has no distance limit.
         */
        @Override public boolean stillValid(Player player) { return this.companion.isAlive() && this.companion.isOwnedBy(player); }
        @Override public void clearContent() { for (EquipmentSlot s : EQUIPMENT_ORDER) this.companion.setItemSlot(s, ItemStack.EMPTY); }
    }

    private static final class CompanionFoodSlot extends Slot {
        private CompanionFoodSlot(Container container, int containerSlotIndex, int x, int y) { super(container, containerSlotIndex, x, y); }
        /**
         * Accepts only stacks that carry a food component.
         */
        @Override public boolean mayPlace(ItemStack stack) { return stack.get(DataComponents.FOOD) != null; }
    }

    private static final class CompanionPotionSlot extends Slot {
        private CompanionPotionSlot(Container container, int containerSlotIndex, int x, int y) { super(container, containerSlotIndex, x, y); }
        /**
         * Accepts any stack that carries potion contents.
         */
        @Override public boolean mayPlace(ItemStack stack) { return stack.has(DataComponents.POTION_CONTENTS); }
    }
}
