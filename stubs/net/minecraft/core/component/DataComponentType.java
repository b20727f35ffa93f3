// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType, written for this project (aicompanion); not Mojang's code.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/** A typed key of an item's data. Persistent types carry plain NBT writer/reader functions (the stand-in has no Codec). */
public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> writer;
    private final Function<Tag, T> reader;

    public DataComponentType(String name, Function<T, Tag> writer, Function<Tag, T> reader) {
        this.name = name;
        this.writer = writer;
        this.reader = reader;
    }

    public boolean isTransient() {
        return writer == null;
    }

    public String name() {
        return name;
    }

    public Tag write(T value) {
        return writer.apply(value);
    }

    public T read(Tag tag) {
        return reader.apply(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
