// Stand-in for Forge's NetworkRegistry: makes channels and connects the server's player to them.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    private NetworkRegistry() {
    }

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name,
            Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions,
                serverAcceptedVersions);
        CHANNELS.add(channel);
        return channel;
    }

    /** Host only: the client joins the server whose player is given, on every channel made so far. */
    public static synchronized void connect(ServerPlayer player) {
        for (SimpleChannel channel : CHANNELS) {
            channel.connect(player);
        }
    }
}
