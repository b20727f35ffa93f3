// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText, written for this project (aicompanion); not Mojang's code.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
