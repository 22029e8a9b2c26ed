package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * spawn_chance 1.0 marks the forest under the player on any pass that is neither in cooldown nor
 * on a safe day, so whether a target forest exists after a new day shows if that day was held back.
 */
class DayCycleTest {
    private static final String NEXT_DAY = "time add 24000";

    @Test
    void newDayEndsTheEncounterAndTheDayAfterAnObserverIsSafe(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\nobservation_base_seconds = 1\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        TestWorld.run(host, "tp 17.5 65 3.5", "look -90 0", "tick 60");
        assertEquals(ShepherdPhase.OBSERVE, data.getPhase());
        assertFalse(data.isSafeDay());

        TestWorld.run(host, NEXT_DAY, "tick 20");
        assertTrue(data.isSafeDay());
        assertEquals(ShepherdPhase.NONE, data.getPhase());
        assertFalse(data.hasTargetForest());
        assertEquals(Optional.empty(), data.getShepherdUuid());

        TestWorld.run(host, NEXT_DAY, "tick 20");
        assertFalse(data.isSafeDay());
        assertTrue(data.hasTargetForest());
    }

    @Test
    void killCooldownHoldsThroughItsLastDayAndEndsTheDayAfter(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\n"
                + "[combat]\nmax_health = 1\n[cooldown]\nkill_days = 1\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // Killed on day 0; the death animation ends the encounter with a cooldown to day 1.
        TestWorld.run(host, "look -90 0", "/shepherd spawn_phase2", "tp 9.5 65 0.5", "attack 10", "tick 40");
        assertTrue(data.isInCooldown());
        assertEquals(ShepherdPhase.NONE, data.getPhase());

        TestWorld.run(host, NEXT_DAY, "tick 20");
        assertTrue(data.isInCooldown());
        assertFalse(data.hasTargetForest());

        TestWorld.run(host, NEXT_DAY, "tick 20");
        assertFalse(data.isInCooldown());
        assertTrue(data.hasTargetForest());
    }
}
