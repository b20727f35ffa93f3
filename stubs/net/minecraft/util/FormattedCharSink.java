// Stand-in for Minecraft's net.minecraft.util.FormattedCharSink, written for this project (aicompanion); not Mojang's code.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** One code point at index with its style; false stops the walk. */
    boolean accept(int index, Style style, int codePoint);
}
