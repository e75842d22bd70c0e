// Stand-in for Minecraft's text component: literal or translatable text, with appended parts and a colour.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(final String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(final String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(final String key, final Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The text as a player reads it. */
    String getString();

    /** A copy that can be styled and appended to without changing this one. */
    MutableComponent m_6881_();

    /** Host: the colour the text is drawn in, or null for the drawer's own. */
    Integer colour();
}
