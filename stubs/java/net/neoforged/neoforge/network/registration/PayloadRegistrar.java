// Stand-in for NeoForge's payload registrar: the codec and handler of each payload type, per direction.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration<T>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}

    /** What the server and the client accept, by payload id. */
    public static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // A second registration of an id replaces the first here; NeoForge rejects duplicate
        // payload ids.
        TO_SERVER.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id(), new Registration<>(codec, handler));
        return this;
    }
}
