/*
 * Checks that timers saved with a world are lowered when a later start in the same game folder has
 * a lower config, and are not raised when it has a higher one. The first start saves 1980
 * observation ticks, 2400 chase ticks and 1200 unfound ticks. The second start lowers the first
 * two and keeps the third.
 */
package com.brinero.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinero.TestWorld;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimerClampTest {
    @Test
    void savedTimersAreLoweredToALoweredConfigButNeverRaised(@TempDir Path gameDir) {
        HostExample first = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\nobservation_base_seconds = 100\n");
        ShepherdWorldData saved = ShepherdWorldData.get(first.server);
        // 1980 is 100 seconds at 20 ticks per second, less the same 20 warm-up ticks.
        assertEquals(1980, saved.getObservationTicks());
        assertEquals(2400, saved.getChaseTicks());
        assertEquals(1200, saved.getChaseUnfoundTicks());
        TestWorld.run(first, "save");

        // Same day, lower observation and chase bases, a higher unfound base
        HostExample second = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\nobservation_base_seconds = 10\n"
                + "chase_base_seconds = 5\nchase_unfound_seconds = 600\n");
        ShepherdWorldData data = ShepherdWorldData.get(second.server);
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        // 200 after the clamp, minus the 20 ticks the warm-up pass counted with the player inside
        assertEquals(180, data.getObservationTicks());
        assertEquals(100, data.getChaseTicks());
        // 600 seconds would be 12000 ticks, more than the saved 1200, so the saved value stays.
        assertEquals(1200, data.getChaseUnfoundTicks());
    }
}
