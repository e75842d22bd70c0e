// Stand-in for Forge's SimpleChannel: each message is encoded with its id into a FriendlyByteBuf,
// then decoded and handled on the receiving side's main-thread queue.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(int id, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(final ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(final Class<M> type, final int id, final NetworkDirection direction) {
        return new MessageBuilder<>(type, id, direction);
    }

    public <M> void sendToServer(final M message) {
        // No connection is crossed: the encoded buffer goes straight onto the server's task queue,
        // with the player in the client's connection field as the sender.
        final ServerPlayer sender = Minecraft.m_91087_().connection;
        if (sender == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        final FriendlyByteBuf buf = encode(message, NetworkDirection.PLAY_TO_SERVER);
        sender.m_20194_().execute(() -> receive(buf, new NetworkEvent.Context(sender)));
    }

    public <M> void send(final PacketDistributor.PacketTarget target, final M message) {
        final FriendlyByteBuf buf = encode(message, NetworkDirection.PLAY_TO_CLIENT);
        final Minecraft client = target.player().client;
        // The message reaches the client only when that client is connected as this player, and is
        // otherwise silently dropped; Forge sends it over the player's connection.
        if (client != null && client.connection == target.player()) {
            client.m_6937_(() -> receive(buf, new NetworkEvent.Context(null)));
        }
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(final M message, final NetworkDirection direction) {
        final Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null || registered.direction() != direction) {
            throw new IllegalArgumentException(message.getClass() + " is not registered on " + name + " for " + direction);
        }
        final FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(registered.id());
        registered.encoder().accept(message, buf);
        return buf;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(final FriendlyByteBuf buf, final NetworkEvent.Context context) {
        final Message<M> registered = (Message<M>) byId.get(buf.m_130242_());
        if (registered == null) {
            throw new IllegalStateException("Unknown message id on " + name);
        }
        registered.handler().accept(registered.decoder().apply(buf), () -> context);
    }

    public final class MessageBuilder<M> {
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(final Class<M> type, final int id, final NetworkDirection direction) {
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(final BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(final Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(final BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            handler = value;
            return this;
        }

        public void add() {
            final Message<M> message = new Message<>(id, direction, encoder, decoder, handler);
            byType.put(type, message);
            byId.put(id, message);
        }
    }
}
