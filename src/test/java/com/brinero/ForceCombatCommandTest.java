/*
 * Checks /shepherd force_combat against both the world data and a live shepherd entity. The first
 * case uses a short observation countdown to bring an observer in, then runs force_combat from far
 * away and from close by. The second case forces combat right after a reset while every forest
 * roll succeeds. A single ShepherdWorldData reference is taken once per case and read after each
 * command, so the phase and stored shepherd UUID it reports must follow what the commands do.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForceCombatCommandTest {
    @Test
    void forceCombatTakesTheShepherdWithin96BlocksOrMarksCombatReady(@TempDir Path gameDir) {
        // spawn_chance 0.0 keeps the random roll from marking a forest, so only force_forest
        // starts the encounter; observation_base_seconds 1 lets the observer arrive within the 60
        // ticks.
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\nobservation_base_seconds = 1\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // A short observation countdown brings an observer in front of the player.
        TestWorld.run(host, "tp 17.5 65 3.5", "look -90 0", "/shepherd force_forest", "tick 60");
        ShepherdEntity observer = TestWorld.all(host, ShepherdEntity.class).get(0);
        assertEquals(ShepherdPhase.OBSERVE, observer.getShepherdPhase());

        // About 120 blocks away the observer is out of reach: combat is only marked ready.
        assertTrue(TestWorld.run(host, "tp 150.5 65 0.5", "/shepherd force_combat").contains("result 1"));
        assertEquals(ShepherdPhase.COMBAT_READY, data.getPhase());
        assertEquals(Optional.empty(), data.getShepherdUuid());
        // The observer itself stays in OBSERVE, so marking COMBAT_READY changes only the world
        // data.
        assertEquals(ShepherdPhase.OBSERVE, observer.getShepherdPhase());

        // Back at the observation spot the observer is in reach, so the same command switches that
        // entity to COMBAT and stores its m_20148_ value as the shepherd UUID.
        assertTrue(TestWorld.run(host, "tp 17.5 65 3.5", "/shepherd force_combat").contains("result 1"));
        assertEquals(ShepherdPhase.COMBAT, observer.getShepherdPhase());
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(Optional.of(observer.m_20148_()), data.getShepherdUuid());
    }

    @Test
    void combatForcedWithoutATargetForestIsNotWipedByTheForestRoll(@TempDir Path gameDir) {
        // Every forest roll succeeds; after a reset the player's forest is unrolled again.
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 1.0\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // After reset and force_combat, the 20 ticks give the forest roll a pass; the checks below
        // show that one shepherd is still in COMBAT and still recorded in the world data.
        TestWorld.run(host, "/shepherd reset", "/shepherd force_combat", "tick 20");

        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(Optional.of(shepherd.m_20148_()), data.getShepherdUuid());
    }
}
