// Stand-in for Brigadier's CommandContext, written from the mod's calls (not the host's code).
package com.mojang.brigadier.context;

import java.util.List;

import com.mojang.brigadier.tree.CommandNode;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final List<CommandNode<S>> nodes;

    public CommandContext(S source, String input, List<CommandNode<S>> nodes) {
        this.source = source;
        this.input = input;
        this.nodes = List.copyOf(nodes);
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    /**
     * The matched nodes, from the first word to the last.
     */
    public List<CommandNode<S>> getNodes() {
        return nodes;
    }
}
