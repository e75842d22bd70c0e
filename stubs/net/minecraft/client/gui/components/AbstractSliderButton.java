// Stand-in for Minecraft's slider: a click at x sets the value from that position, then applies it and
// updates the label.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(final int x, final int y, final int width, final int height, final Component message, final double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    @Override
    protected void onClick(final double mouseX) {
        final double before = f_93577_;
        f_93577_ = Math.min(1.0, Math.max(0.0, (mouseX - (x + 4)) / (width - 8)));
        if (before != f_93577_) {
            m_5697_();
        }
        m_5695_();
    }

    @Override
    protected String shown() {
        return "<" + m_6035_().getString() + ">";
    }

    /** Updates the label from the value. */
    protected abstract void m_5695_();

    /** Applies the value. */
    protected abstract void m_5697_();
}
