// Stand-in for Brigadier's dispatcher: holds the registered trees, parses a typed line and runs it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns the builder and keeps same-named roots apart; Brigadier returns the built node and
     * merges them.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** Parses the line (without its slash) against the trees the source may use, then runs it. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.getRemaining().charAt(0) != ' ') throw new CommandSyntaxException("Incorrect argument for command");
                reader.skipWhitespace();
            }
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = new CommandSyntaxException(node == null
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
            int start = reader.getCursor();
            // The first usable child that parses wins, in the order added; Brigadier parses each
            // relevant child and keeps the best result.
            for (ArgumentBuilder<S, ?> child : children) {
                if (!child.canUse(source)) continue;
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.getRemaining().charAt(0) != ' ') throw new CommandSyntaxException("Incorrect argument for command");
                    if (child.getName() != null) args.put(child.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    reader.setCursor(start);
                    if (child.getName() != null) error = e;
                }
            }
            if (next == null) throw error;
            node = next;
            children = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return node.getCommand().run(new CommandContext<>(source, args));
    }
}
