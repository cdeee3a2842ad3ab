// Stand-in for Forge's SimpleChannel: one client connected to one server; a message sent to the
// server is encoded after its index byte, decoded by that index and handed to its handler.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepts;
    private final Predicate<String> serverAccepts;
    private final Map<Integer, Message<?>> messages = new HashMap<>();
    private ServerPlayer sender;

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts,
            Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version;
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
    }

    /** Host only: both sides must accept the channel's version. */
    public void connect(ServerPlayer player) {
        if (!clientAccepts.test(version.get()) || !serverAccepts.test(version.get())) {
            throw new IllegalStateException("Channel " + name + " refused version " + version.get());
        }
        sender = player;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.put(index, new Message<>(index, type, encoder, decoder, handler));
    }

    @SuppressWarnings("unchecked")
    public <M> void sendToServer(M message) {
        if (sender == null) {
            throw new IllegalStateException("Channel " + name + " is not connected");
        }
        Message<M> sent = (Message<M>) messages.values().stream()
                .filter(candidate -> candidate.type() == message.getClass()).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass()));
        ByteBuf wire = Unpooled.buffer();
        wire.writeByte(sent.index());
        sent.encoder().accept(message, new FriendlyByteBuf(wire));
        // The message is decoded and its handler run within this call, on the same thread, unlike
        // Forge, which sends the bytes over the connection and handles them later on the server.
        messages.get((int) wire.readUnsignedByte()).receive(new FriendlyByteBuf(wire), sender);
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        void receive(FriendlyByteBuf buf, ServerPlayer player) {
            M decoded = decoder.apply(buf);
            NetworkEvent.Context context = new NetworkEvent.Context(player);
            handler.accept(decoded, () -> context);
            // Work queued by the handler runs right here, whereas Forge hands it to the server's
            // main thread.
            context.runWork();
        }
    }
}
