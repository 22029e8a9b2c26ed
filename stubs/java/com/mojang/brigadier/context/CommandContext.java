// Stand-in for Brigadier's CommandContext, written from the mod's calls (not the host's code).
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;
    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
