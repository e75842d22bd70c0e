// Stand-in for Minecraft's mutable text component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Integer colour;

    MutableComponent(final String literal, final String key, final Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    /**
     * Keeps only the formatting's colour, replacing the old one; Minecraft also applies bold,
     * italic and other styles.
     */
    public MutableComponent m_130940_(final ChatFormatting formatting) {
        colour = formatting.m_126665_();
        return this;
    }

    public MutableComponent m_130946_(final String text) {
        return m_7220_(Component.m_237113_(text));
    }

    public MutableComponent m_7220_(final Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        final StringBuilder out = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    /** The translation with each %s replaced by the next argument. */
    private String translate() {
        final String pattern = Language.get(key);
        final StringBuilder out = new StringBuilder();
        int next = 0;
        int from = 0;
        // Only plain %s is replaced; Minecraft also handles %1$s and %%.
        for (int at = pattern.indexOf("%s"); at >= 0; at = pattern.indexOf("%s", from)) {
            out.append(pattern, from, at);
            final Object arg = next < args.length ? args[next++] : "";
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
            from = at + 2;
        }
        return out.append(pattern.substring(from)).toString();
    }

    @Override
    public MutableComponent m_6881_() {
        final MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.colour = colour;
        return copy;
    }

    @Override
    public Integer colour() {
        return colour;
    }
}
