/*
 * Shows that a player killed by the shepherd's shot ends the encounter. With one pellet lethal and
 * a 30-tick aim, the test forces combat and ticks singly until a "Player died" line appears. It
 * then checks that a renav arrived before the death, that both entities were discarded with two
 * despawn sounds, and that the data lost both UUIDs. Leaving and re-entering the forest shows the
 * countdown restarting only on re-entry.
 */
package com.brinero.ends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerKilledEndsEncounterTest {
    @Test
    void killedPlayerEndsTheEncounterAndReentryRestartsTheCountdown(@TempDir Path gameDir) {
        // One pellet kills; the shot waits long enough for the first pass to bring the renav in.
        HostExample host = TestWorld.start(gameDir, "[combat]\nshotgun_pellet_damage = 1000.0\nshotgun_aim_ticks = 30\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        TestWorld.run(host, "/shepherd force_forest", "look -90 0", "/shepherd spawn_phase2");
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());

        // Tick by tick, so the player is still out of the forest (respawned, not yet re-counted).
        List<String> before = new ArrayList<>();
        List<String> deathTick = List.of();
        // The previous tick's output moves into before and the loop stops holding the death tick's
        // output, so the renav check sees only earlier ticks; 400 ticks is the cap.
        for (int i = 0; i < 400 && deathTick.stream().noneMatch(line -> line.startsWith("Player died")); i++) {
            before.addAll(deathTick);
            deathTick = host.run("tick");
        }
        assertTrue(before.stream().anyMatch(line -> line.startsWith("added brinero:renav")), before::toString);
        // The first line of the death tick names shepherd_bullet, so the bullet did the killing.
        assertTrue(deathTick.get(0).contains("shepherd_bullet"), deathTick::toString);
        assertEquals(ShepherdPhase.NONE, data.getPhase(), deathTick::toString);
        assertTrue(data.getShepherdUuid().isEmpty() && data.getRenavUuid().isEmpty());
        // Exactly two despawn sounds play in that one tick, the same tick in which both the
        // shepherd and the renav are discarded.
        assertEquals(2, deathTick.stream().filter("sound: brinero:shepherd.despawn"::equals).count(), deathTick::toString);
        assertTrue(deathTick.stream().anyMatch(line -> line.matches("removed brinero:shepherd .*\\(DISCARDED\\)")), deathTick::toString);
        assertTrue(deathTick.stream().anyMatch(line -> line.matches("removed brinero:renav .*\\(DISCARDED\\)")), deathTick::toString);

        // Out to the plains: nothing restarts while nobody is in the forest.
        TestWorld.run(host, "tp 400.5 65 0.5", "tick 20");
        // The phase stays NONE in the plains; only the return to 0.5 65 0.5 below brings back
        // OBSERVATION_COUNTDOWN.
        assertEquals(ShepherdPhase.NONE, data.getPhase());
        TestWorld.run(host, "tp 0.5 65 0.5", "tick 20");
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        // The debug output marks the countdown as running.
        assertTrue(TestWorld.run(host, "/shepherd debug").stream().anyMatch(line -> line.contains("（正在倒计时）")));
    }
}
