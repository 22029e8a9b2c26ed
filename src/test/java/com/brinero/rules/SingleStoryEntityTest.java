package com.brinero.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brinero.TestWorld;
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

class SingleStoryEntityTest {
    @Test
    void theScanEvery200TicksKeepsTheTrackedShepherdAndTheOldestRenav(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\n");
        // Creative keeps the eggs and keeps the player out of the fight
        TestWorld.run(host, "gamemode creative", "/shepherd give shepherd_spawn_egg", "/shepherd give renav_spawn_egg",
                "select 0", "use", "use", "select 1", "use", "use");
        List<ShepherdEntity> shepherds = TestWorld.all(host, ShepherdEntity.class);
        List<RenavEntity> renavs = TestWorld.all(host, RenavEntity.class);
        assertEquals(2, shepherds.size());
        assertEquals(2, renavs.size());
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // Each egg shepherd registers combat, so the second one is the tracked one
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(Optional.of(shepherds.get(1).m_20148_()), data.getShepherdUuid());
        assertEquals(true, shepherds.get(0).m_19879_() < shepherds.get(1).m_19879_());
        assertEquals(Optional.empty(), data.getRenavUuid());

        // 120 ticks since start: no scan yet
        TestWorld.run(host, "tick 100");
        assertEquals(2, TestWorld.all(host, ShepherdEntity.class).size());
        assertEquals(2, TestWorld.all(host, RenavEntity.class).size());

        // The scan at tick 200: the tracked shepherd stays although the other has the lower
        // entity id; no renav is tracked, so the lowest entity id stays and becomes tracked
        TestWorld.run(host, "tick 100");
        assertEquals(List.of(shepherds.get(1)), TestWorld.all(host, ShepherdEntity.class));
        RenavEntity oldest = renavs.get(0).m_19879_() < renavs.get(1).m_19879_() ? renavs.get(0) : renavs.get(1);
        assertEquals(List.of(oldest), TestWorld.all(host, RenavEntity.class));
        assertEquals(Optional.of(oldest.m_20148_()), data.getRenavUuid());
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
    }
}
