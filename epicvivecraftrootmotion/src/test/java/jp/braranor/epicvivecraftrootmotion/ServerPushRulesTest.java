/*
 * Checks the server side of the push channel: the packet's wire format, which requests the server
 * refuses, and that an accepted one moves the mob by push_distance along the requested direction.
 * The push helper starts a new server tick before each request and measures the target's Z change.
 */
package jp.braranor.epicvivecraftrootmotion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import jp.braranor.epicvivecraftrootmotion.network.PushTargetPacket;
import jp.braranor.epicvivecraftrootmotion.network.RootMotionNetwork;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class ServerPushRulesTest {
    private static final double E = 1.0E-9;

    /** A new server tick, then one request: how far the mob moved along Z. */
    private static double push(TestHost host, int targetId, double directionX, double directionZ) {
        // Only one request per player per tick is accepted, so each measured request needs its own
        // tick.
        host.serverPlayer.f_19797_++;
        Entity target = host.level.m_6815_(targetId);
        double before = target.m_20182_().f_82481_;
        RootMotionNetwork.sendPushRequest(targetId, directionX, directionZ);
        return target.m_20182_().f_82481_ - before;
    }

    @Test
    void wireFormatIsIntThenTwoFloats() {
        ByteBuf wire = Unpooled.buffer();
        // Expected bytes: the int id, then X and Z as floats, 12 bytes with nothing after.
        PushTargetPacket.encode(new PushTargetPacket(7, 0.25F, -1.5F), new FriendlyByteBuf(wire));
        assertEquals(7, wire.readInt());
        assertEquals(0.25F, wire.readFloat());
        assertEquals(-1.5F, wire.readFloat());
        assertEquals(0, wire.readableBytes());
    }

    @Test
    void serverRefusesBadDirectionsAndTargetsOffThePathOrTooFar() throws Exception {
        TestHost host = new TestHost(null);
        int near = host.mob(0, 0, 1).m_19879_();
        assertEquals(0, push(host, near, 0, 0), E);
        assertEquals(0, push(host, near, Double.NaN, 1), E);
        // Lateral gaps 0.21 and 0.19 split refusal and acceptance, as do surface gaps 0.96 and
        // 0.94, a wider reach than the client's 0.7 trigger.
        assertEquals(0, push(host, host.mob(0.81, 0, 1).m_19879_(), 0, 1), E);
        assertEquals(0.05, push(host, host.mob(0.79, 0, 1.5).m_19879_(), 0, 1), E);
        assertEquals(0, push(host, host.mob(0, 0, 1.56).m_19879_(), 0, 1), E);
        assertEquals(0.05, push(host, host.mob(0, 0, 1.54).m_19879_(), 0, 1), E);
        assertEquals(0, push(host, host.mob(0, 0, -1).m_19879_(), 0, 1), E);
        Mob dead = host.mob(0, 0, 1);
        dead.kill();
        assertEquals(0, push(host, dead.m_19879_(), 0, 1), E);
        // A request naming the sender itself moves nothing.
        assertEquals(0, push(host, host.player.m_19879_(), 0, 1), E);
    }

    @Test
    void serverAcceptsOnePushPerPlayerPerTickEvenWhenTheFirstIsRefused() throws Exception {
        TestHost host = new TestHost(null);
        Mob mob = host.mob(0, 0, 1);
        // The refused request still uses up this tick, so the next one in the same tick leaves the
        // mob at 1, as does the repeat after the accepted push.
        assertEquals(0, push(host, host.mob(0, 0, -1).m_19879_(), 0, 1), E);
        RootMotionNetwork.sendPushRequest(mob.m_19879_(), 0, 1);
        assertEquals(1, mob.m_20182_().f_82481_, E);
        assertEquals(0.05, push(host, mob.m_19879_(), 0, 1), E);
        RootMotionNetwork.sendPushRequest(mob.m_19879_(), 0, 1);
        assertEquals(1.05, mob.m_20182_().f_82481_, E);
    }

    @Test
    void serverHonoursConfigAndKnockbackResistance() throws Exception {
        TestHost host = new TestHost(null);
        Mob heavy = host.mob(0, 0, 1);
        // Resistance 0.9 reaches the 0.9 limit and is refused, while 0.89 is pushed.
        heavy.setAttributeValue(Attributes.f_22278_, 0.9);
        assertEquals(0, push(host, heavy.m_19879_(), 0, 1), E);
        heavy.setAttributeValue(Attributes.f_22278_, 0.89);
        assertEquals(0.05, push(host, heavy.m_19879_(), 0, 1), E);

        TestHost ignoring = new TestHost("config_version = 2\nrespect_knockback_resistance = false\n");
        Mob immovable = ignoring.mob(0, 0, 1);
        immovable.setAttributeValue(Attributes.f_22278_, 1.0);
        assertEquals(0.05, push(ignoring, immovable.m_19879_(), 0, 1), E);

        // Each switch alone stops the push: the whole mod, pushing, or a zero distance.
        for (String off : new String[] {"enabled = false", "push_enabled = false", "push_distance = 0"}) {
            TestHost switchedOff = new TestHost("config_version = 2\n" + off + "\n");
            assertEquals(0, push(switchedOff, switchedOff.mob(0, 0, 1).m_19879_(), 0, 1), E);
        }
    }
}
