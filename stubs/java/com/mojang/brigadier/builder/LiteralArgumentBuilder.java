// Stand-in for Brigadier: a fixed word in a command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    /**
     * Null here, while Brigadier's literal node gives its literal as its name.
     */
    @Override
    public String getName() { return null; }

    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (!reader.readUnquotedString().equals(literal)) throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        return literal;
    }
}
