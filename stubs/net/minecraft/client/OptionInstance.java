// Stand-in for Minecraft's net.minecraft.client.OptionInstance, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
