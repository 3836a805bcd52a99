// Stand-in for NeoForge's PacketDistributor: each payload is encoded with its registered codec, decoded
// again, and handed to the other side's registered handler (the local client, or the server).
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.network.registration.PayloadRegistrar.Registration;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** From the local client to the server; dropped when the client is not connected. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (mc == null || mc.player == null || server == null) return;
        deliver(PayloadRegistrar.TO_SERVER, payload, mc.player, server::execute);
        for (CustomPacketPayload p : more) deliver(PayloadRegistrar.TO_SERVER, p, mc.player, server::execute);
    }

    /** From the server to one player; the local client's player also has it handled by the client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        boolean local = mc != null && mc.player == player;
        player.payloads.add(payload = roundTrip(PayloadRegistrar.TO_CLIENT, payload));
        // Only the local client's player has the client handler run; other players just get the
        // decoded payload recorded, where in the game each player's own client handles it.
        if (local) handle(PayloadRegistrar.TO_CLIENT, payload, player, mc::execute);
        for (CustomPacketPayload p : more) sendToPlayer(player, p);
    }

    private static void deliver(Map<ResourceLocation, Registration<?>> side, CustomPacketPayload payload,
                                Player player, Consumer<Runnable> thread) {
        handle(side, roundTrip(side, payload), player, thread);
    }

    @SuppressWarnings("unchecked")
    private static <T> void handle(Map<ResourceLocation, Registration<?>> side, CustomPacketPayload payload,
                                   Player player, Consumer<Runnable> thread) {
        Registration<T> reg = (Registration<T>) registration(side, payload);
        reg.handler().handle((T) payload, new IPayloadContext() {
            public Player player() { return player; }

            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> done = new CompletableFuture<>();
                thread.accept(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }

    /** The payload as the receiving side reads it back from the bytes. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T roundTrip(Map<ResourceLocation, Registration<?>> side, T payload) {
        Registration<T> reg = (Registration<T>) registration(side, payload);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        reg.codec().encode(buf, payload);
        T read = reg.codec().decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return read;
    }

    private static Registration<?> registration(Map<ResourceLocation, Registration<?>> side, CustomPacketPayload payload) {
        Registration<?> reg = side.get(payload.type().id());
        if (reg == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        return reg;
    }
}
