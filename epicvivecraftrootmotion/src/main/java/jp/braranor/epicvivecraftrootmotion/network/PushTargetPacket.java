/*
 * Handles a client's request to nudge a mob sideways: the client sends a target id and a
 * horizontal direction, and the server decides the distance itself. The handler moves work onto
 * the server thread, then applies config gates, direction checks, a once-per-tick limit per
 * player, and a check of the real bounding boxes before moving the mob. Only the direction is
 * taken from the packet; the push distance comes from the server config and is capped at 0.5
 * blocks.
 */
package jp.braranor.epicvivecraftrootmotion.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import jp.braranor.epicvivecraftrootmotion.config.RootMotionConfig;
import jp.braranor.epicvivecraftrootmotion.logic.HitboxMath;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public final class PushTargetPacket {
    private static final double EPSILON = 1.0E-8D;
    private static final double SERVER_DISTANCE_TOLERANCE = 0.25D;
    private static final double LATERAL_TOLERANCE = 0.2D;
    /**
     * Holds the last tick in which each player's push was accepted; shared across threads, so a
     * concurrent map is used.
     */
    private static final Map<Integer, Integer> LAST_ACCEPTED_TICK = new ConcurrentHashMap<>();

    private final int targetEntityId;
    private final float directionX;
    private final float directionZ;

    public PushTargetPacket(int targetEntityId, float directionX, float directionZ) {
        this.targetEntityId = targetEntityId;
        this.directionX = directionX;
        this.directionZ = directionZ;
    }

    /**
     * The field order written here (int, float, float) must match the read order in decode.
     */
    public static void encode(PushTargetPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.targetEntityId);
        buf.writeFloat(packet.directionX);
        buf.writeFloat(packet.directionZ);
    }

    public static PushTargetPacket decode(FriendlyByteBuf buf) {
        return new PushTargetPacket(buf.readInt(), buf.readFloat(), buf.readFloat());
    }

    public static void handle(PushTargetPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is read on the network thread, but the push runs later on the server thread
        // through enqueueWork.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(PushTargetPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        RootMotionConfig.Values values = RootMotionConfig.get();
        // The push is dropped if the feature is off or the configured distance is zero or
        // negative.
        if (!values.enabled() || !values.pushEnabled() || values.pushDistance() <= 0.0D) {
            return;
        }

        double dirX = packet.directionX;
        double dirZ = packet.directionZ;
        // NaN or infinite components are rejected before they can reach sqrt or the division.
        if (!Double.isFinite(dirX) || !Double.isFinite(dirZ)) {
            return;
        }

        // For example, (3, 4) gives length 5 and a normalised direction of (0.6, 0.8).
        double length = Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (length <= EPSILON) {
            return;
        }

        // 受信した押し込み方向だけを利用し、距離はサーバ側の現在の設定値から計算する。
        double normX = dirX / length;
        double normZ = dirZ / length;

        // Accept at most one push per player per server tick.
        int playerId = player.m_19879_();
        // put stores the current tick before the check, so a second packet in the same tick finds
        // the same value and is dropped.
        Integer previousTick = LAST_ACCEPTED_TICK.put(playerId, player.f_19797_);
        if (previousTick != null && previousTick == player.f_19797_) {
            return;
        }

        Entity target = player.m_9236_().m_6815_(packet.targetEntityId);
        // 近似的な距離・角度だけを信用せず、必ずサーバ上の実 AABB で接触判定する。
        if (target instanceof Mob mob && mob.m_6084_()) {
            HitboxMath.Measurement measurement = HitboxMath.measure(
                    player.m_20191_(), mob.m_20191_(), normX, normZ);
            if (!measurement.liesOnPath(LATERAL_TOLERANCE)) {
                return;
            }

            // A small margin is allowed: with a trigger distance of 1.0, gaps up to 1.25 are still
            // accepted.
            if (measurement.surfaceGap() > values.pushTriggerDistance() + SERVER_DISTANCE_TOLERANCE) {
                return;
            }

            // This check applies only when enabled; a resistance at or above the configured
            // maximum blocks the push.
            if (values.respectKnockbackResistance()
                    && mob.m_21133_(Attributes.f_22278_) >= values.maxPushableKnockbackResistance()) {
                return;
            }

            // 1 回の押し込み量は 0.5 ブロックに抑える。
            double appliedDistance = Math.min(values.pushDistance(), 0.5D);
            // 横方向移動だけを適用する。
            mob.m_6478_(MoverType.SELF, new Vec3(normX * appliedDistance, 0.0D, normZ * appliedDistance));
        }
    }
}
