/*
 * Follows phase one with the short timers from Phases.TOML. The warm-up already picks the player's
 * forest and starts the observation countdown, which the test shows pausing in the plains and
 * resuming inside. After waiting for OBSERVE it checks the single observer: its UUID, phase, spawn
 * sound, a distance of 11.5 to 16.5 blocks, its place ahead of the player and its cover. Staring
 * at it moves it to RETREAT; once it is gone, the data drops its UUID and moves to
 * CHASE_COUNTDOWN.
 */
package com.brinero.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhaseOneTest {
    @Test
    void forestCountdownObserverAndRetreat(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, Phases.TOML);
        ShepherdWorldData data = ShepherdWorldData.get(host.server);

        // The warm-up second rolled the player's forest as the target (chance 1.0).
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        assertTrue(data.isTargetForest("minecraft:forest", host.player.m_20183_()));
        int left = data.getObservationTicks();
        // Sixty ticks with no change in the countdown show that it stops while the player is out
        // in the plains.
        TestWorld.run(host, "tp 400 65 0.5", "tick 60");
        assertEquals(left, data.getObservationTicks(), "paused while the player is in the plains");
        // The player faces yaw 0 before the observer appears, so the later check that it stands
        // ahead has a known direction.
        TestWorld.run(host, "tp 0.5 65 3", "look 0 0", "tick 20");
        assertTrue(data.getObservationTicks() < left, "runs again back inside");

        // The 200-tick cap is above the whole 100-tick observation countdown that
        // observation_floor_seconds 5 allows.
        List<String> output = Phases.until(host, ShepherdPhase.OBSERVE, 200);
        List<ShepherdEntity> shepherds = TestWorld.all(host, ShepherdEntity.class);
        assertEquals(1, shepherds.size());
        ShepherdEntity observer = shepherds.get(0);
        assertEquals(Optional.of(observer.m_20148_()), data.getShepherdUuid());
        assertEquals(ShepherdPhase.OBSERVE, observer.getShepherdPhase());
        assertTrue(output.contains("sound: brinero:shepherd.phase1_spawn"), String.join("\n", output));
        double distance = Phases.horizontalDistance(host, observer);
        assertTrue(distance >= 11.5D && distance <= 16.5D, "distance " + distance);
        // facing is a cosine, so above 0.8 means within about 37 degrees of the look direction.
        assertTrue(Phases.facing(host, observer) > 0.8D, "ahead of the player");
        assertFalse(observer.isSpottedBy(host.player), "hidden behind cover");

        // Stepping aside and staring at it sends it away, and once gone the chase countdown starts.
        TestWorld.run(host, "tp 5.5 65 3");
        Phases.keepLookingAtObserver(host);
        assertEquals(ShepherdPhase.RETREAT, observer.getShepherdPhase());
        TestWorld.run(host, "look 180 0");
        output = Phases.until(host, ShepherdPhase.CHASE_COUNTDOWN, 400);
        assertTrue(observer.m_213877_(), String.join("\n", output));
        // With the observer gone, the data holds no shepherd UUID.
        assertEquals(Optional.empty(), data.getShepherdUuid());
    }
}
