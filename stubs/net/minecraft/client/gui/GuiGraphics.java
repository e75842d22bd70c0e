// Stand-in for Minecraft's GuiGraphics: nothing is drawn on a device; the text drawn is recorded with its
// position and colour, so the game can print the screen as lines of text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    /** One piece of text; {@code width} is a widget's width, or 0 for plain text. */
    public record Piece(int x, int y, int width, int colour, String text) {
    }

    private final List<Piece> pieces = new ArrayList<>();
    private String tooltip;

    public void m_280653_(final Font font, final Component text, final int x, final int y, final int colour) {
        final String shown = text.getString();
        m_280056_(font, shown, x - font.width(shown) / 2, y, colourOf(text, colour), false);
    }

    public int m_280614_(final Font font, final Component text, final int x, final int y, final int colour, final boolean shadow) {
        return m_280056_(font, text.getString(), x, y, colourOf(text, colour), shadow);
    }

    public int m_280056_(final Font font, final String text, final int x, final int y, final int colour, final boolean shadow) {
        // The shadow flag is ignored; the real call draws a shadow when it is set.
        pieces.add(new Piece(x, y, 0, colour, text));
        return x + font.width(text);
    }

    /** Fills a rectangle: there is no device, so nothing is recorded. */
    public void m_280509_(final int x1, final int y1, final int x2, final int y2, final int colour) {
    }

    /** Host: a widget draws its label over its bounds. */
    public void widget(final int x, final int y, final int width, final int colour, final String text) {
        pieces.add(new Piece(x, y, width, colour, text));
    }

    /** Host: the tooltip of the widget under the mouse. */
    public void tooltip(final String text) {
        tooltip = text;
    }

    /** Host: what was drawn, top to bottom and left to right, then the tooltip. */
    public List<String> lines() {
        final List<String> out = new ArrayList<>();
        pieces.stream().sorted(Comparator.comparingInt(Piece::y).thenComparingInt(Piece::x)).forEach(piece -> {
            final int rgb = piece.colour() & 0xFFFFFF;
            out.add(String.format(Locale.ROOT, "y=%d x=%s %s%s", piece.y(),
                    piece.width() > 0 ? piece.x() + "-" + (piece.x() + piece.width()) : String.valueOf(piece.x()),
                    piece.text(), rgb == 0xFFFFFF || rgb == 0xE0E0E0 ? "" : String.format(Locale.ROOT, " #%06x", rgb)));
        });
        if (tooltip != null) {
            out.add("tooltip: " + tooltip.replace("\n", " | "));
        }
        return out;
    }

    private static int colourOf(final Component text, final int colour) {
        return text.colour() != null ? text.colour() : colour;
    }
}
