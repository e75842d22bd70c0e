// Stand-in for brigadier's literal command node builder.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

/**
 * Holds only the literal and its command; brigadier's builder also keeps child nodes.
 */
public class LiteralArgumentBuilder<S> {
    private final String literal;
    private Command<S> command;

    private LiteralArgumentBuilder(final String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(final String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> executes(final Command<S> value) {
        command = value;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }
}
