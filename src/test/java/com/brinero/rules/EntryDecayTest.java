package com.brinero.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinero.TestWorld;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryDecayTest {
    @Test
    void eachEntryShortensTheCountdownDownToTheFloorButNeverRaisesIt(@TempDir Path gameDir) {
        // 100 s = 2000 ticks, halved per entry, floor 30 s = 600 ticks
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\nobservation_base_seconds = 100\n"
                + "observation_decay_factor = 0.5\nobservation_floor_seconds = 30\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // The warm-up pass marked the forest under the player (no decay for that) and counted 20 ticks
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        assertEquals(1980, data.getObservationTicks());

        int[] afterEachEntry = {970, 580, 560};
        for (int expected : afterEachEntry) {
            // Out to the plains: the countdown pauses
            int before = data.getObservationTicks();
            TestWorld.run(host, "tp 400 65 0.5", "tick 20");
            assertEquals(before, data.getObservationTicks());
            // Back in: the entry decays the timer, then the pass counts 20 ticks
            TestWorld.run(host, "tp 0.5 65 0.5", "tick 20");
            assertEquals(expected, data.getObservationTicks());
        }
    }
}
