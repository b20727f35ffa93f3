// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents, written for this project (aicompanion); not Mojang's code.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text this part shows (translations resolved through Language). */
    String resolve();
}
