/*
 * Walks one shepherd through fleeing and despawning. The config turns off natural spawning and
 * every source of damage to the player, puts the flee threshold at 25%, and despawns after 20 safe
 * ticks beyond 16 blocks. The test waits for the aim animation, deals 155 damage, then moves the
 * player away and checks that the entity is discarded, the flee sound stopped and the flee
 * cooldown set.
 */
package com.brinero.ends;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FleeTest {
    @Test
    void shepherdHitDownToTheThresholdFleesThenDespawnsIntoTheFleeCooldown(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\n"
                + "[combat]\narmor = 0\nshotgun_pellet_damage = 0.0\nshotgun_pellet_knockback = 0.0\npunch_damage = 0.0\nflee_threshold = 0.25\n"
                + "flee_despawn_distance = 16\nflee_despawn_safe_ticks = 20\n[cooldown]\nflee_days = 2\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // With spawn_chance 0.0 nothing spawns naturally, so the only shepherd here is the one
        // spawn_phase2 creates.
        TestWorld.run(host, "look -90 0", "/shepherd spawn_phase2", "tp 7.5 65 0.5");

        // 200 health, armor 0: 155 leaves 45, under the configured 25% (50) though over the default 10%.
        // The hit lands while the shotgun is raised, so the shepherd lowers it before it flees.
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        // Ticking singly, up to 200 times, lets the attack land on the first tick the aim
        // animation shows.
        for (int i = 0; i < 200 && !shepherd.isAimAnimationActive(); i++) {
            host.run("tick");
        }
        assertTrue(shepherd.isAimAnimationActive());
        // The 40 ticks after the hit give the switch to FLEE and its sound time to happen before
        // the checks.
        List<String> out = TestWorld.run(host, "attack 155", "tick 40");
        assertTrue(out.contains("attack brinero:shepherd hurt: 200.0 -> 45.0"), out::toString);
        assertEquals(ShepherdPhase.FLEE, data.getPhase());
        assertEquals(ShepherdPhase.FLEE, TestWorld.all(host, ShepherdEntity.class).get(0).getShepherdPhase());
        assertTrue(out.contains("sound: brinero:shepherd.flee"), out::toString);
        // Fleeing alone does not start the cooldown; it only begins with the despawn below.
        assertFalse(data.isInCooldown());

        // Far from every player for flee_despawn_safe_ticks: gone, music stopped, cooldown on.
        out = TestWorld.run(host, "tp 150.5 65 0.5", "tick 60");
        assertTrue(out.stream().anyMatch(line -> line.matches("removed brinero:shepherd .*\\(DISCARDED\\)")), out::toString);
        assertTrue(out.contains("packet: stop_sound brinero:shepherd.flee HOSTILE"), out::toString);
        assertTrue(data.isInCooldown());
        assertEquals(ShepherdPhase.NONE, data.getPhase());
        // The debug output shows the cooldown end day, which matches flee_days = 2.
        assertTrue(TestWorld.run(host, "/shepherd debug").stream().anyMatch(line -> line.contains("冷却=到第2天")));
    }
}
