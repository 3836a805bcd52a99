// Stand-in for the game's entity argument, player form: a player name resolved on the server.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public final class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** The name typed for the player, looked up when the command runs. */
    public record Selector(String name) {}

    private EntityArgument() {}

    public static EntityArgument player() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Invalid name or UUID");
        return new Selector(name);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Selector s = context.getArgument(name, Selector.class);
        ServerPlayer p = context.getSource().getServer().getPlayerList().getPlayerByName(s.name());
        if (p == null) throw new CommandSyntaxException("No player was found");
        return p;
    }
}
