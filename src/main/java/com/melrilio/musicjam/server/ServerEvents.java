/*
 * Connects JamManager to the NeoForge server lifecycle: it registers the jam commands, sends a
 * joining player their state, clears a leaving player's membership and speaker state, drives the
 * manager after every server tick, and resets the singleton when the server stops so the next
 * server session starts empty.
 */
package com.melrilio.musicjam.server;

import com.melrilio.musicjam.MusicJam;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server-side lifecycle events. */
@EventBusSubscriber(modid = MusicJam.MODID)
public final class ServerEvents {

    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        JamCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities are handled.
        if (event.getEntity() instanceof ServerPlayer sp) JamManager.get().sendState(sp);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) JamManager.get().onLogout(sp);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // The Post event fires after each server tick, giving tick its per-tick call count.
        JamManager.get().tick(event.getServer());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        JamManager.reset();
    }
}
