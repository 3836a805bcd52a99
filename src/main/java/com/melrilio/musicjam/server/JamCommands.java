/*
 * Registers the /jam command tree, which turns chat commands into the same server calls that the
 * network packets make. The group subcommands (invite, accept, decline, leave, kick) call
 * JamManager methods directly. The playback subcommands wrap an Action in a C2SActionPayload and
 * pass it to handleAction, the same entry point that client packets reach. Every branch resolves
 * its caller through self and returns 1.
 */
package com.melrilio.musicjam.server;

import com.melrilio.musicjam.common.Track;
import com.melrilio.musicjam.network.Action;
import com.melrilio.musicjam.network.C2SActionPayload;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier commands. All operate on the calling player's group (if any).
 * Only players can run them.
 */
public final class JamCommands {
    private JamCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The requires check keeps non-player sources, such as the console, out of the whole tree;
        // self would otherwise throw a command error for them.
        d.register(Commands.literal("jam")
                .requires(CommandSourceStack::isPlayer)

                .then(Commands.literal("invite")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    // EntityArgument resolves an online player, but JamManager
                                    // receives only that player's profile name.
                                    ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                    JamManager.get().invite(self(c), target.getGameProfile().getName());
                                    return 1;
                                })))
                .then(Commands.literal("accept")
                        .executes(c -> { JamManager.get().accept(self(c), ""); return 1; })
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> {
                                    // accept and decline take a plain word instead of an entity,
                                    // so the name is passed as typed; the bare form passes "" in
                                    // its place.
                                    JamManager.get().accept(self(c), StringArgumentType.getString(c, "player"));
                                    return 1;
                                })))
                .then(Commands.literal("decline")
                        .executes(c -> { JamManager.get().decline(self(c), ""); return 1; })
                        .then(Commands.argument("player", StringArgumentType.word())
                                .executes(c -> {
                                    JamManager.get().decline(self(c), StringArgumentType.getString(c, "player"));
                                    return 1;
                                })))
                .then(Commands.literal("leave")
                        .executes(c -> { JamManager.get().leave(self(c), true); return 1; }))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> {
                                    // Like invite, kick needs the target online to resolve, and it
                                    // passes on only the profile name.
                                    ServerPlayer target = EntityArgument.getPlayer(c, "player");
                                    JamManager.get().kick(self(c), target.getGameProfile().getName());
                                    return 1;
                                })))

                .then(Commands.literal("skip")
                        .executes(c -> action(c, Action.SKIP)))
                .then(Commands.literal("previous")
                        .executes(c -> action(c, Action.PREVIOUS)))
                .then(Commands.literal("speaker")
                        .then(Commands.literal("on").executes(c -> action(c, Action.SET_SPEAKER, 1)))
                        .then(Commands.literal("off").executes(c -> action(c, Action.SET_SPEAKER, 0))))
                .then(Commands.literal("shuffle")
                        .then(Commands.literal("on").executes(c -> action(c, Action.SET_SHUFFLE, 1)))
                        .then(Commands.literal("off").executes(c -> action(c, Action.SET_SHUFFLE, 0))))
                .then(Commands.literal("repeat")
                        .then(Commands.literal("off").executes(c -> action(c, Action.SET_REPEAT, JamManager.REPEAT_OFF)))
                        .then(Commands.literal("all").executes(c -> action(c, Action.SET_REPEAT, JamManager.REPEAT_ALL)))
                        .then(Commands.literal("one").executes(c -> action(c, Action.SET_REPEAT, JamManager.REPEAT_ONE))))
                .then(Commands.literal("pause")
                        .executes(c -> action(c, Action.PAUSE)))
                .then(Commands.literal("resume")
                        .executes(c -> action(c, Action.RESUME)))
                .then(Commands.literal("clear")
                        .executes(c -> action(c, Action.CLEAR)))
                .then(Commands.literal("add")
                        .then(Commands.argument("url", StringArgumentType.greedyString())
                                .executes(c -> {
                                    // The greedy argument takes the rest of the line, spaces
                                    // included. The same text fills both of Track's first two
                                    // fields, and the remaining fields are set to "", 0 and "".
                                    String url = StringArgumentType.getString(c, "url");
                                    JamManager.get().addTrack(self(c),
                                            new Track(url, url, "", 0L, ""));
                                    return 1;
                                })))
                .then(Commands.literal("queue")
                        .executes(c -> {
                            // describeQueue returns ready-made lines; an empty result gives one
                            // gray msgT message with "nothing" in place of any lines.
                            ServerPlayer p = self(c);
                            List<String> lines = JamManager.get().describeQueue(p);
                            if (lines.isEmpty()) JamManager.msgT(p, ChatFormatting.GRAY, "nothing");
                            for (String l : lines) JamManager.msg(p, l, ChatFormatting.WHITE);
                            return 1;
                        }))
        );
    }

    /**
     * getPlayerOrException throws CommandSyntaxException when the source is not a player, and
     * Brigadier reports that to the sender.
     */
    private static ServerPlayer self(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        return c.getSource().getPlayerOrException();
    }

    /**
     * Builds the payload with default arguments, so a subcommand such as skip or pause reaches
     * handleAction exactly as a C2SActionPayload from the network would.
     */
    private static int action(CommandContext<CommandSourceStack> c, Action a) throws CommandSyntaxException {
        JamManager.get().handleAction(self(c), C2SActionPayload.of(a));
        return 1;
    }

    /**
     * Used where the action needs a number: speaker on sends SET_SPEAKER with 1, and repeat one
     * sends SET_REPEAT with JamManager.REPEAT_ONE.
     */
    private static int action(CommandContext<CommandSourceStack> c, Action a, long num) throws CommandSyntaxException {
        JamManager.get().handleAction(self(c), C2SActionPayload.of(a, num));
        return 1;
    }
}
