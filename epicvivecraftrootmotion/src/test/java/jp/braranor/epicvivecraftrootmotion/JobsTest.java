/*
 * Runs each job of the mod end to end through TestHost: writing and migrating the config, the push
 * channel, opening Vivecraft's movement gate, logging patched moves, stopping the player before a
 * mob and pushing the mob on the server. Each test builds a new TestHost, which rewrites the
 * config file and constructs the mod again.
 */
package jp.braranor.epicvivecraftrootmotion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import jp.braranor.epicvivecraftrootmotion.config.RootMotionConfig;
import jp.braranor.epicvivecraftrootmotion.network.RootMotionNetwork;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** One test a job, through the mod as the host joins it. */
class JobsTest {
    /**
     * Tolerance for doubles, since sums such as 0.4 or 1.05 are not exact in binary.
     */
    private static final double E = 1.0E-9;

    @Test
    void modStartWritesDefaultConfigAndRegistersChannel() throws Exception {
        TestHost host = new TestHost(null);
        assertTrue(Files.readString(TestHost.CONFIG).contains("player_stop_distance = 0.5"));
        assertEquals(RootMotionConfig.Values.defaults(), RootMotionConfig.get());
        Mob mob = host.mob(0, 0, 1);
        // The check right after it shows the request is handled before sendPushRequest returns
        // here; the mob moves by the default push distance, 1 + 0.05.
        RootMotionNetwork.sendPushRequest(mob.m_19879_(), 0, 1);
        assertEquals(1.05, mob.m_20182_().f_82481_, E);
    }

    @Test
    void editedConfigIsReadAndVersionOneIsMigrated() throws Exception {
        // A section header, a capitalised key and value, a trailing # comment and NaN must be
        // tolerated: 5 clamps to 2.0, and NaN keeps 0.05.
        String edited = "config_version = 2\n[passthrough_guard]\nEnabled = FALSE\n"
                + "player_stop_distance = 5 # too far\npush_distance = NaN\npush_trigger_distance = 0.35\n";
        new TestHost(edited);
        assertEquals(new RootMotionConfig.Values(false, 2.0, true, 0.35, 0.05, true, 0.9), RootMotionConfig.get());
        assertEquals(edited, Files.readString(TestHost.CONFIG));

        // Read as version one: 0.3 and 0.5 become 0.5 and 0.7, the edited 0.2 stays, and the file
        // is rewritten as version 2.
        new TestHost("player_stop_distance = 0.3\npush_trigger_distance = 0.5\npush_distance = 0.2\n");
        assertEquals(new RootMotionConfig.Values(true, 0.5, true, 0.7, 0.2, true, 0.9), RootMotionConfig.get());
        String rewritten = Files.readString(TestHost.CONFIG);
        assertTrue(rewritten.contains("config_version = 2") && rewritten.contains("push_distance = 0.2"));
    }

    @Test
    void gateOpensForRootMotionAndDeltaIsRestored() throws Exception {
        TestHost host = new TestHost(null);
        // Both horizontal parts are at most 0.01, so the stub LocalPlayer would drop the
        // horizontal move unless the mod opens the gate; afterwards the delta must be these exact
        // values again.
        host.player.m_20334_(0.004, -0.08, -0.003);
        host.tick(0.2, 0, 0.3);
        assertEquals(0.2, host.player.m_20182_().f_82479_, E);
        assertEquals(0.3, host.player.m_20182_().f_82481_, E);
        Vec3 delta = host.player.m_20184_();
        assertEquals(0.004, delta.f_82479_, E);
        assertEquals(-0.08, delta.f_82480_, E);
        assertEquals(-0.003, delta.f_82481_, E);
    }

    @Test
    void patchedMoveIsLogged() throws Exception {
        new TestHost(null).tick(0, -0.1, 0.123);
        assertTrue(TestHost.log().get(0).startsWith("# ") && TestHost.log().get(1).startsWith("# "));
        // Marker Z 0.0115 lies just above the stub gate's 0.01, and roomChange equals the move
        // because the stub shifts the room origin by the applied movement.
        assertTrue(TestHost.log().stream().anyMatch(line -> line.matches("\\[.+] PATCH #\\d+ "
                + "requested=\\(0\\.000000,-0\\.100000,0\\.123000\\) actual=\\(0\\.000000,-0\\.100000,0\\.123000\\) "
                + "marker=\\(0\\.000000,0\\.000000,0\\.011500\\) roomChange=\\(0\\.000000,-0\\.100000,0\\.123000\\)")));
    }

    @Test
    void guardStopsThePlayerBeforeTheMob() throws Exception {
        TestHost host = new TestHost(null);
        Mob mob = host.mob(0, 0, 1.5);
        // Surface gap 1.5 - 0.3 - 0.3 = 0.9 leaves 0.9 - 0.5 = 0.4 of movement; at 0.9 the mob is
        // beyond the 0.7 trigger distance, so it is not pushed.
        host.tick(0, 0, 0.6);
        assertEquals(0.4, host.player.m_20182_().f_82481_, E);
        assertEquals(1.5, mob.m_20182_().f_82481_, E);
    }

    @Test
    void pushRequestReachesTheServer() throws Exception {
        TestHost host = new TestHost(null);
        Mob mob = host.mob(0, 0, 1.2);
        // Gap 1.2 - 0.6 = 0.6 is within 0.7, so the mob is pushed 0.05; the player stops at 0.6 -
        // 0.5 = 0.1.
        host.tick(0, 0, 0.3);
        assertEquals(1.25, mob.m_20182_().f_82481_, E);
        assertEquals(0.1, host.player.m_20182_().f_82481_, E);
    }

    @Test
    void serverMovesTheMobAlongTheNormalisedDirection() throws Exception {
        TestHost host = new TestHost(null);
        Mob mob = host.mob(0.6, 0, 0.8);
        // Direction (3, 4) scales to (0.6, 0.8), so the 0.05 push gives (0.63, 0.84).
        RootMotionNetwork.sendPushRequest(mob.m_19879_(), 3, 4);
        assertEquals(0.63, mob.m_20182_().f_82479_, E);
        assertEquals(0.84, mob.m_20182_().f_82481_, E);
        assertEquals(0, mob.m_20182_().f_82480_, E);
    }
}
