// Stand-in for Brigadier's builders; here a builder is also the node of the command tree it builds.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public List<ArgumentBuilder<S, ?>> getChildren() { return children; }

    public Command<S> getCommand() { return command; }

    public boolean canUse(S source) { return requirement.test(source); }

    /** The argument's name, or null for a literal. */
    public abstract String getName();

    /** Reads this node's part of the input; throws when it does not match. */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;
}
