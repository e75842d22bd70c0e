// Stand-in for Minecraft's text box: when focused and editable, typed characters and backspace change the
// text and call the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * A text box with no cursor, so typing and backspace change only the end of the text.
 */
public class EditBox extends AbstractWidget {
    public static final int BACKSPACE = 259;

    private String value = "";
    private int maxLength = 32;
    private int textColour = 0xE0E0E0;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(final int length) {
        maxLength = length;
        if (value.length() > length) {
            m_94144_(value.substring(0, length));
        }
    }

    /** Sets the text, cut to the maximum length, and tells the responder. */
    public void m_94144_(final String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void m_94151_(final Consumer<String> value) {
        responder = value;
    }

    public void m_94202_(final int colour) {
        textColour = colour;
    }

    public void m_94186_(final boolean value) {
        editable = value;
    }

    @Override
    public void charTyped(final char character) {
        // Unlike Minecraft, which inserts at the cursor and drops characters not allowed in chat,
        // this appends any character.
        if (editable && value.length() < maxLength) {
            m_94144_(value + character);
        }
    }

    @Override
    public void keyPressed(final int key) {
        if (editable && key == BACKSPACE && !value.isEmpty()) {
            m_94144_(value.substring(0, value.length() - 1));
        }
    }

    @Override
    protected String shown() {
        return "{" + value + "}";
    }

    @Override
    protected int textColour() {
        return textColour;
    }

    @Override
    protected boolean usable() {
        return f_93623_ && editable;
    }
}
