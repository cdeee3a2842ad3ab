/*
 * Checks the client-side rules through TestHost: when the mod opens Vivecraft's horizontal gate
 * and which marker delta it sets, when the guard shortens a move before a mob, when a push request
 * goes out, and how HitboxMath projects boxes.
 */
package jp.braranor.epicvivecraftrootmotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jp.braranor.epicvivecraftrootmotion.logic.HitboxMath;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.vivecraft.client_vr.VRState;
import org.vivecraft.client_vr.gameplay.VRPlayer;

/** The gate, the guard, the push request and the log. */
class MovementRulesTest {
    private static final double E = 1.0E-9;

    /**
     * The log is deleted only once per run and then collects every test's moves, so each test uses
     * a requested vector no other test uses.
     */
    private static boolean logged(String requestedAndRest) throws Exception {
        return TestHost.log().stream().anyMatch(line -> line.contains("requested=" + requestedAndRest));
    }

    @Test
    void markerTakesTheDominantAxisWithTheRequestSign() throws Exception {
        TestHost host = new TestHost(null);
        host.player.m_20334_(0, -0.25, 0);
        // X dominates and is negative, so marker X is -0.0115, while Y keeps the existing delta
        // -0.25.
        host.tick(-0.301, 0, 0.1);
        host.tick(0.2, 0, -0.501);
        // A tie between X and Z picks X.
        host.tick(0.202, 0, -0.202);
        // A purely vertical move is never dropped by the stub gate and must not be logged.
        host.tick(0, -0.202, 0);
        assertTrue(logged("(-0.301000,0.000000,0.100000) actual=(-0.301000,0.000000,0.100000) "
                + "marker=(-0.011500,-0.250000,0.000000)"));
        assertTrue(logged("(0.200000,0.000000,-0.501000) actual=(0.200000,0.000000,-0.501000) "
                + "marker=(0.000000,-0.250000,-0.011500)"));
        assertTrue(logged("(0.202000,0.000000,-0.202000) actual=(0.202000,0.000000,-0.202000) "
                + "marker=(0.011500,-0.250000,0.000000)"));
        assertFalse(logged("(0.000000,-0.202000,0.000000)"));
    }

    @Test
    void gateIsLeftAloneForOtherPlayersVrOffAndMovingPlayers() throws Exception {
        TestHost host = new TestHost(null);
        // The client player is now another LocalPlayer, so the mod leaves host.player's gate shut
        // and the stub drops its Z move.
        Minecraft.m_91087_().f_91074_ = new LocalPlayer(host.level);
        host.tick(0, 0, 0.303);
        assertEquals(0, host.player.m_20182_().f_82481_, E);

        Minecraft.m_91087_().f_91074_ = host.player;
        // Delta Z 0.02 already passes the stub gate, so the move goes through and the delta must
        // stay untouched.
        host.player.m_20334_(0.005, 0, 0.02);
        host.tick(0, 0, 0.304);
        assertEquals(0.304, host.player.m_20182_().f_82481_, E);
        assertEquals(0.02, host.player.m_20184_().f_82481_, E);

        // With VR off the stub does not gate: 0.304 + 0.305 = 0.609.
        VRState.VR_RUNNING = false;
        host.player.m_20334_(0, 0, 0);
        host.tick(0, 0, 0.305);
        assertEquals(0.609, host.player.m_20182_().f_82481_, E);
        assertFalse(logged("(0.000000,0.000000,0.303000)") || logged("(0.000000,0.000000,0.304000)")
                || logged("(0.000000,0.000000,0.305000)"));
    }

    @Test
    void roomChangeIsNullWithoutRoomOrigin() throws Exception {
        TestHost host = new TestHost(null);
        VRPlayer.get().roomOrigin = null;
        host.tick(0, 0, 0.306);
        assertTrue(logged("(0.000000,0.000000,0.306000) actual=(0.000000,0.000000,0.306000) "
                + "marker=(0.000000,0.000000,0.011500) roomChange=null"));
    }

    @Test
    void guardIgnoresMobsOffThePathBehindApartOrDead() throws Exception {
        // Lateral gap 0.76 - 0.6 = 0.16, a mob behind, one resting on the player's top at Y 1.8,
        // and a dead one (the fourth, killed below) must all be ignored.
        double[][] mobs = {{0.76, 0, 1}, {0, 0, -0.6}, {0, 1.8, 1}, {0, 0, 1}};
        for (double[] at : mobs) {
            TestHost host = new TestHost(null);
            Mob mob = host.mob(at[0], at[1], at[2]);
            if (at == mobs[3]) {
                mob.kill();
            }
            host.tick(0, 0, 0.5);
            assertEquals(0.5, host.player.m_20182_().f_82481_, E);
        }
        TestHost host = new TestHost(null);
        // Lateral gap 0.74 - 0.6 = 0.14 still counts as on the path, so the gap of 0.9 leaves 0.4.
        host.mob(0.74, 0, 1.5);
        host.tick(0, 0, 0.5);
        assertEquals(0.4, host.player.m_20182_().f_82481_, E);
    }

    @Test
    void guardStopsAtTheNearestMobAndNotAtAllWhenAlreadyClose() throws Exception {
        TestHost host = new TestHost(null);
        // Gaps are 1.4 and 1.1; the nearer sets the stop at 1.1 - 0.5 = 0.6, and the Y part of the
        // move still applies.
        host.mob(0.2, 0, 2);
        host.mob(0, 0, 1.7);
        host.tick(0, 0.1, 0.8);
        assertEquals(0.6, host.player.m_20182_().f_82481_, E);
        assertEquals(0.1, host.player.m_20182_().f_82480_, E);

        TestHost close = new TestHost(null);
        // Gap 0.9 - 0.6 = 0.3 is already inside the 0.5 stop distance, so the player stays put,
        // yet the mob is still pushed.
        Mob mob = close.mob(0, 0, 0.9);
        close.tick(0, 0, 0.3);
        assertEquals(0, close.player.m_20182_().f_82481_, E);
        assertEquals(0.95, mob.m_20182_().f_82481_, E);
    }

    @Test
    void disabledGuardLetsThePlayerThrough() throws Exception {
        // enabled = false also stops pushing, so the mob stays at 0.9.
        TestHost host = new TestHost("config_version = 2\nenabled = false\n");
        Mob mob = host.mob(0, 0, 0.9);
        host.tick(0, 0, 0.6);
        assertEquals(0.6, host.player.m_20182_().f_82481_, E);
        assertEquals(0.9, mob.m_20182_().f_82481_, E);
    }

    @Test
    void pushIsRequestedOncePerTickPerTargetAndOnlyWhenEnabled() throws Exception {
        TestHost host = new TestHost(null);
        Mob mob = host.mob(0, 0, 1.2);
        host.tick(0, 0, 0.05);
        // Only the server tick advances, so the server would accept another push; the mob staying
        // at 1.25 shows the client sends one per client tick.
        host.serverPlayer.f_19797_++;
        host.move(0, 0, 0.05);
        assertEquals(1.25, mob.m_20182_().f_82481_, E);
        host.tick(0, 0, 0.05);
        assertEquals(1.3, mob.m_20182_().f_82481_, E);

        TestHost off = new TestHost("config_version = 2\npush_enabled = false\n");
        Mob still = off.mob(0, 0, 1.2);
        // With pushing off the guard still stops the player at 0.1.
        off.tick(0, 0, 0.3);
        assertEquals(1.2, still.m_20182_().f_82481_, E);
        assertEquals(0.1, off.player.m_20182_().f_82481_, E);
    }

    @Test
    void hitboxMathProjectsDiagonalsAndRejectsNoDirection() {
        AABB player = new AABB(-0.3, 0, -0.3, 0.3, 1.8, 0.3);
        // Centres one unit apart on X and Z are √2 apart along the diagonal, and each box projects
        // 0.3√2 onto it, giving √2 - 0.6√2; with both centres on the line, the lateral gap is
        // -0.6√2.
        HitboxMath.Measurement diagonal = HitboxMath.measure(player, new AABB(0.7, 0, 0.7, 1.3, 1.8, 1.3), 1, 1);
        assertEquals(Math.sqrt(2) - 0.6 * Math.sqrt(2), diagonal.surfaceGap(), E);
        assertEquals(-0.6 * Math.sqrt(2), diagonal.lateralGap(), E);
        // A box starting at Y 1.8 only touches the player's top, and a zero direction gives no
        // path.
        assertFalse(HitboxMath.measure(player, new AABB(-0.3, 1.8, 1, 0.3, 3, 1.6), 0, 1).liesOnPath(1));
        assertFalse(HitboxMath.measure(player, player, 0, 0).liesOnPath(1));
    }
}
