/*
 * Wires the mod's four payload types to their handlers. The two client-to-server packets feed
 * JamManager, and the two server-to-client packets feed ClientHooks. Every handler passes its work
 * to enqueueWork instead of acting inside the receive callback.
 */
package com.melrilio.musicjam.network;

import com.melrilio.musicjam.client.ClientHooks;
import com.melrilio.musicjam.server.JamManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers payloads on the mod event bus. */
public final class Network {
    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides register under the version string "1", so a changed payload layout goes
        // together with a changed version.
        PayloadRegistrar r = event.registrar("1");

        // client → server
        r.playToServer(
                C2SActionPayload.TYPE,
                C2SActionPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    // Acts only when the sender resolves to a ServerPlayer; any other sender's
                    // packet is dropped with no reply.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        JamManager.get().handleAction(sp, payload);
                    }
                }));

        r.playToServer(
                C2SAddTrackPayload.TYPE,
                C2SAddTrackPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer sp) {
                        JamManager.get().addTracks(sp, payload.tracks(), payload.replace());
                    }
                }));

        // server → client
        r.playToClient(
                S2CStatePayload.TYPE,
                S2CStatePayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientHooks.onState(payload)));

        // Speaker updates use their own channel, separate from full state snapshots, and go to a
        // separate ClientHooks method.
        r.playToClient(
                S2CSpeakerPayload.TYPE,
                S2CSpeakerPayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientHooks.onSpeaker(payload)));
    }
}
