/*
 * Checks /shepherd spawn_phase2 in two spots. Over a pond it reports result 0 with an error and
 * spawns nothing. On dry land facing +X it places one COMBAT shepherd about ten blocks ahead and
 * records it in the world data.
 */
package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpawnPhase2CommandTest {
    @Test
    void spawnPhase2PutsACombatShepherdTenBlocksAheadOrFailsOverWater(@TempDir Path gameDir) {
        // spawn_chance 0.0 keeps the forest roll from adding shepherds, so the entity list
        // reflects the command alone.
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\n");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);

        // In the middle of the pond there is no dry column within reach.
        List<String> failed = TestWorld.run(host, "tp -59.5 63 60.5", "/shepherd spawn_phase2");
        assertTrue(failed.contains("result 0"), failed::toString);
        assertTrue(failed.contains("error: [牧羊人] 附近没有找到可生成的干燥陆地点"), failed::toString);
        // The failed call must leave neither an entity nor a stored UUID, so no encounter is
        // half-started.
        assertTrue(TestWorld.all(host, ShepherdEntity.class).isEmpty());
        assertEquals(Optional.empty(), data.getShepherdUuid());

        // look -90 0 is the facing the +X placement below depends on.
        List<String> spawned = TestWorld.run(host, "tp 0.5 65 0.5", "look -90 0", "/shepherd spawn_phase2");
        assertTrue(spawned.contains("chat: [牧羊人] 已生成二阶段战斗牧羊人"), spawned::toString);
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        // Facing +X: about 10 blocks ahead, feet on the grass at y 64.
        assertEquals(10.0D, shepherd.m_20185_() - 0.5D, 1.0D);
        assertEquals(0.5D, shepherd.m_20189_(), 1.0D);
        assertEquals(65.0D, shepherd.m_20186_());
        assertEquals(ShepherdPhase.COMBAT, data.getPhase());
        assertEquals(Optional.of(shepherd.m_20148_()), data.getShepherdUuid());
    }
}
