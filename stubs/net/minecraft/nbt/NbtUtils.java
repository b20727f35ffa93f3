// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils, written for this project (aicompanion); not Mojang's code.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** A block position as an int array [x, y, z], the 1.21 form. */
    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static IntArrayTag createUUID(UUID id) {
        return new IntArrayTag(UUIDUtil.uuidToIntArray(id));
    }

    public static UUID loadUUID(Tag tag) {
        if (tag instanceof IntArrayTag t && t.size() == 4) {
            return UUIDUtil.uuidFromIntArray(t.getAsIntArray());
        }
        throw new IllegalArgumentException("Could not convert " + tag + " to UUID");
    }
}
