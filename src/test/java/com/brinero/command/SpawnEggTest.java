/*
 * Uses the two spawn eggs handed out by give: the shepherd egg spawns one shepherd straight into
 * COMBAT, recorded as the world's shepherd UUID, and the renav egg adds one renav.
 */
package com.brinero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnEggTest {
    @Test
    void eggsSpawnACombatShepherdAndARenav(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        // Both gives run before selecting, so the shepherd egg sits in slot 0 and the renav egg in
        // slot 1.
        TestWorld.run(host, "/shepherd give shepherd_spawn_egg", "/shepherd give renav_spawn_egg", "select 0", "use");

        List<ShepherdEntity> shepherds = TestWorld.all(host, ShepherdEntity.class);
        assertEquals(1, shepherds.size());
        ShepherdEntity shepherd = shepherds.get(0);
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(shepherd.m_20148_(), data.getShepherdUuid().orElseThrow());
        // One use empties the slot, so give handed out a stack of exactly one egg.
        assertTrue(host.player.m_150109_().getItem(0).isEmpty(), "the egg is used up");

        TestWorld.run(host, "select 1", "use");
        assertEquals(1, TestWorld.all(host, RenavEntity.class).size());
    }
}
