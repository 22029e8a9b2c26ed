// Stand-in for Brigadier's CommandSyntaxException, written from the mod's calls (not the host's code).
package com.mojang.brigadier.exceptions;

/**
 * getMessage() gives the raw message plus, when the input is known, where it failed, e.g.
 * "Unknown or incomplete command at position 9: shepherd <--[HERE]".
 */
public class CommandSyntaxException extends Exception {
    public static final String UNKNOWN_COMMAND = "Unknown or incomplete command";

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException unknownCommand(String input, int cursor) {
        return new CommandSyntaxException(UNKNOWN_COMMAND, input, cursor);
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    /**
     * The input up to the failing position followed by "<--[HERE]", or null without input.
     */
    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        return input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
