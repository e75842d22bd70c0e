// Stand-in for Minecraft's screen: its widgets, focus and input. The host routes clicks, typed characters,
// key presses (Escape closes) and the mouse wheel to the open screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public static final int ESCAPE = 256;

    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;

    private final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(final Component title) {
        this.f_96539_ = title;
    }

    /** Host: called when the screen is set; drops the old widgets, then builds anew. */
    public final void init(final Minecraft minecraft, final int width, final int height) {
        f_96541_ = minecraft;
        f_96547_ = minecraft.font;
        f_96543_ = width;
        f_96544_ = height;
        renderables.clear();
        children.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    /** Adds a widget that is drawn and clicked. */
    protected <T extends AbstractWidget> T m_142416_(final T widget) {
        renderables.add(widget);
        return m_7787_(widget);
    }

    /** Adds a widget that is clicked only; something else draws it. */
    protected <T extends AbstractWidget> T m_7787_(final T widget) {
        children.add(widget);
        return widget;
    }

    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        for (final AbstractWidget widget : renderables) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(final GuiGraphics graphics) {
        // This is a flat fill; Minecraft draws a gradient in a level and a texture outside one.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        for (final AbstractWidget widget : children) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                return widget.mouseScrolled(mouseX, mouseY, delta);
            }
        }
        return false;
    }

    public void m_86600_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7522_(final AbstractWidget widget) {
        focused = widget;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Host: a click goes to the first widget that takes it, which then has the focus. */
    public boolean mouseClicked(final double mouseX, final double mouseY) {
        for (final AbstractWidget widget : List.copyOf(children)) {
            if (widget.mouseClicked(mouseX, mouseY)) {
                m_7522_(widget);
                return true;
            }
        }
        return false;
    }

    public void charTyped(final char character) {
        if (focused != null) {
            focused.charTyped(character);
        }
    }

    public void keyPressed(final int key) {
        // Escape always closes here; Minecraft first asks shouldCloseOnEsc, which a screen may
        // override.
        if (key == ESCAPE) {
            m_7379_();
        } else if (focused != null) {
            focused.keyPressed(key);
        }
    }
}
