/*
 * Drives the off-biome pursuit in two cases. pursueUntilStare forces a forest and a combat
 * shepherd, moves the player out onto plains, and ticks until the world data reports STARE. The
 * first case then waits, after which the shepherd and renav despawn and the chase countdown
 * restarts. The second case steps close instead, which starts relentless combat.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player who leaves the target forest during combat is pursued for 1200 ticks, then stared at.
 */
class OffBiomePursuitTest {
    /**
     * Zero pellet and punch damage keep the player alive through the long pursuit;
     * chase_base_seconds 45 yields the 45 * 20 = 900 ticks expected when the countdown restarts.
     */
    private static final String TOML = "[spawning]\nchase_base_seconds = 45\n"
            + "[combat]\nshotgun_pellet_damage = 0.0\npunch_damage = 0.0\n";

    @Test
    void pursuitEndsInAStareThenBothDespawnAndTheChaseCountdownRestarts(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, TOML);
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        ShepherdEntity shepherd = pursueUntilStare(host, data);
        assertEquals(ShepherdPhase.STARE, shepherd.getShepherdPhase());
        RenavEntity renav = TestWorld.all(host, RenavEntity.class).get(0);

        // 600 ticks lets the stare run out, and the printed lines are kept so the removal messages
        // can be found.
        List<String> out = TestWorld.run(host, "tick 600");

        // Removal lines carry only the first eight characters of the UUID string, so only that
        // prefix is matched.
        assertTrue(removed(out, "brinero:shepherd " + shepherd.m_20148_().toString().substring(0, 8)), out.toString());
        assertTrue(removed(out, "brinero:renav " + renav.m_20148_().toString().substring(0, 8)), out.toString());
        assertEquals(ShepherdPhase.CHASE_COUNTDOWN, data.getPhase());
        assertEquals(45 * 20, data.getChaseTicks());
        assertEquals(Optional.empty(), data.getShepherdUuid());
    }

    @Test
    void targetComingWithinEightBlocksDuringTheStareStartsRelentlessCombat(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, TOML);
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        ShepherdEntity shepherd = pursueUntilStare(host, data);

        // Five blocks along X from the shepherd, at y 65, puts the player inside the eight-block
        // range named by the test.
        TestWorld.run(host, "tp " + (shepherd.m_20185_() + 5) + " 65 " + shepherd.m_20189_(), "tick 20");

        assertTrue(data.isRelentlessCombatActive());
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        assertTrue(data.getRelentlessTargetUuids().contains(host.player.m_20148_()));
    }

    /**
     * Starts combat, steps onto the plains and checks the pursuit, then keeps the renav off by
     * hopping between two plains spots each pass until the pursuit turns into the stare.
     */
    private static ShepherdEntity pursueUntilStare(HostExample host, ShepherdWorldData data) {
        // The world at X 400 serves as the plains, and the 40 ticks give the shepherd time to
        // follow the player out.
        TestWorld.run(host, "/shepherd force_forest", "/shepherd spawn_phase2", "tp 400 65 0", "tick 40");
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        assertTrue(data.isOffBiomePursuitActive());
        assertEquals(Optional.of(host.player.m_20148_()), data.getOffBiomePursuitTargetUuid());
        assertTrue(shepherd.m_20280_(host.player) < 32 * 32, "the shepherd follows onto the plains");
        // Each pass is 20 ticks, so 70 passes cap the loop at 1400 ticks, more than the 1200-tick
        // pursuit; alternating between X 600 and 400 moves the player 200 blocks every pass.
        for (int pass = 0; pass < 70 && data.getPhase() != ShepherdPhase.STARE; pass++) {
            TestWorld.run(host, "tp " + (pass % 2 == 0 ? 600 : 400) + " 65 0", "tick 20");
            // At pass 54, 40 + 55 * 20 = 1140 ticks have passed since stepping out, short of 1200,
            // so the pursuit must still be on; from pass 55 on it may have ended.
            assertTrue(pass >= 55 || data.isOffBiomePursuitActive(), "pursuit lasts 1200 ticks");
        }
        assertEquals(ShepherdPhase.STARE, data.getPhase());
        assertTrue(data.isOffBiomeStareResetPending());
        return shepherd;
    }

    private static boolean removed(List<String> out, String entity) {
        // A line counts only when it starts with "removed " plus the entity prefix and ends in
        // "(DISCARDED)".
        return out.stream().anyMatch(line -> line.startsWith("removed " + entity) && line.endsWith("(DISCARDED)"));
    }
}
