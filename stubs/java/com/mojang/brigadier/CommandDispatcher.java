// Stand-in for Brigadier's CommandDispatcher, written from the mod's calls (not the host's code).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/**
 * A tree of literal commands. Only literal nodes are supported.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    /**
     * Adds the literal to the root; a literal of the same name already there is merged with it.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Runs a command line given without the leading slash. Words are split on single spaces and
     * each must match a literal child whose requirement passes for the source; the last matched
     * node must have a command. Otherwise throws CommandSyntaxException.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        for (String word : input.split(" ", -1)) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) {
                throw CommandSyntaxException.unknownCommand(input, cursor);
            }
            node = child;
            cursor += word.length() + 1;
        }
        Command<S> command = node.getCommand();
        if (command == null) {
            throw CommandSyntaxException.unknownCommand(input, input.length());
        }
        return command.run(new CommandContext<>(source));
    }
}
