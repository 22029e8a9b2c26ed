/*
 * Checks shepherd sounds through the host's output lines. The ambient sound must play while idle
 * in the forest, and the phase 2 music must start on forced combat. After a reset, a stop_sound
 * packet for that music must arrive with no player death line.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShepherdSoundsTest {
    private static final String AMBIENT = "sound: brinero:shepherd.ambient";
    private static final String STOP_MUSIC = "packet: stop_sound brinero:shepherd.phase2_music HOSTILE";

    @Test
    void forestAmbienceArrivesAndLeavingCombatStopsTheMusic(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\n"
                + "[combat]\nshotgun_pellet_damage = 0.0\npunch_damage = 0.0\n");
        // One 15% roll per 400 ticks: with the world's seed it comes up within 20 rolls.
        int rolls = 0;
        // Each attempt ticks 400 and scans that output for the ambient line; the loop stops at the
        // first hit, so rolls counts the misses.
        while (rolls < 20 && !host.run("tick 400").contains(AMBIENT)) {
            rolls++;
        }
        assertTrue(rolls < 20, "no ambient sound within 20 rolls (8000 ticks)");

        List<String> combat = TestWorld.run(host, "look -90 0", "/shepherd spawn_phase2", "tick 20");
        assertTrue(combat.contains("sound: brinero:shepherd.phase2_music"), combat::toString);
        // The stop packet must not appear while combat runs, which ties its later arrival to the
        // reset.
        assertFalse(combat.contains(STOP_MUSIC), combat::toString);

        List<String> reset = TestWorld.run(host, "/shepherd reset", "tick 20");
        assertTrue(reset.contains(STOP_MUSIC), reset::toString);
        // Checking for no death line rules out the player dying as the cause of the stop packet.
        assertTrue(reset.stream().noneMatch(line -> line.startsWith("Player died")), reset::toString);
    }
}
