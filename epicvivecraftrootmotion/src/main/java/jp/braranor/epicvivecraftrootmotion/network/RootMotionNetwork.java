/*
 * Sets up a single versioned network channel and registers the push packet on it as message 0, so
 * clients can send push requests to the server. register() must run before sendPushRequest,
 * because the channel only knows the packet type after registration.
 */
package jp.braranor.epicvivecraftrootmotion.network;

import jp.braranor.epicvivecraftrootmotion.EpicVivecraftRootMotion;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RootMotionNetwork {
    private static final String PROTOCOL_VERSION = "1";
    /**
     * Client and server each accept only the exact version string "1", so a side with a different
     * version is rejected.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath(EpicVivecraftRootMotion.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private static boolean registered;

    private RootMotionNetwork() {
    }

    /**
     * The synchronized flag turns repeated calls into no-ops, so message id 0 is registered only
     * once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        CHANNEL.registerMessage(0, PushTargetPacket.class,
                PushTargetPacket::encode,
                PushTargetPacket::decode,
                PushTargetPacket::handle);
        registered = true;
    }

    public static void sendPushRequest(int targetEntityId, double directionX, double directionZ) {
        // The double direction is narrowed to float to match the packet's wire format.
        CHANNEL.sendToServer(new PushTargetPacket(targetEntityId, (float) directionX, (float) directionZ));
    }
}
