// Stand-in for Minecraft's widget base: bounds, label, tooltip; a click inside a visible, active widget acts.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Widgets draw as text lines through GuiGraphics.widget, with " (inactive)" added when unusable,
 * instead of as textures.
 */
public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    private Tooltip tooltip;

    protected AbstractWidget(final int x, final int y, final int width, final int height, final Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void m_252865_(final int value) {
        x = value;
    }

    public void m_253211_(final int value) {
        y = value;
    }

    public void m_93674_(final int value) {
        width = value;
    }

    public void m_93666_(final Component value) {
        message = value;
    }

    public Component m_6035_() {
        return message;
    }

    public void m_257544_(final Tooltip value) {
        tooltip = value;
    }

    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (!f_93624_) {
            return;
        }
        graphics.widget(x, y, width, textColour(), shown() + (usable() ? "" : " (inactive)"));
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            graphics.tooltip(tooltip.text());
        }
    }

    /** Host: the label as drawn, with the widget's own brackets. */
    protected abstract String shown();

    protected int textColour() {
        return 0xFFFFFF;
    }

    protected boolean usable() {
        return f_93623_;
    }

    public boolean isMouseOver(final double mouseX, final double mouseY) {
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Host: a click; true when this widget took it. */
    public boolean mouseClicked(final double mouseX, final double mouseY) {
        // A click needs no mouse button and plays no sound here, unlike Minecraft, which accepts
        // only valid buttons and plays the click sound before onClick.
        if (!f_93623_ || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onClick(mouseX);
        return true;
    }

    protected void onClick(final double mouseX) {
    }

    public boolean mouseScrolled(final double mouseX, final double mouseY, final double delta) {
        return false;
    }

    public void charTyped(final char character) {
    }

    public void keyPressed(final int key) {
    }
}
