// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go in at the cursor while it is visible, focused and editable. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String text) {
        // No text filter or change responder runs here, unlike the game's setValue, and there is
        // no selection to reset.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
    }

    public String getValue() {
        return value;
    }

    public boolean canConsumeInput() {
        // The game's EditBox also requires the box to be editable; this stub has no editable flag,
        // so a visible, focused box takes typing and keys.
        return visible && isFocused();
    }

    private void insertText(String text) {
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || Character.isISOControl(codePoint) || codePoint == '\u00a7') {
            return false;
        }
        insertText(String.valueOf(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (keyCode) {
            // Control-based word deletion and shift selection are not handled; each key here moves
            // or deletes a single char.
            case 259 -> { // backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                }
                return true;
            }
            case 261 -> { // delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                }
                return true;
            }
            case 263 -> { // left
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 262 -> { // right
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case 268 -> { // home
                cursor = 0;
                return true;
            }
            case 269 -> { // end
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        int column = (int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH);
        cursor = Math.max(0, Math.min(value.length(), column));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        int textY = getY() + (height - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            guiGraphics.drawString(font, hint, getX() + 4, textY, 0xFF707070, false);
        } else if (!value.isEmpty()) {
            guiGraphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY, 0xFFE0E0E0, true);
        }
    }
}
