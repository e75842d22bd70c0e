// Stand-in for brigadier's command context.
package com.mojang.brigadier.context;

/**
 * Unlike brigadier's context, it holds only the source.
 */
public class CommandContext<S> {
    private final S source;

    public CommandContext(final S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
