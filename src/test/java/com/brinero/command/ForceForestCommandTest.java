/*
 * Drives the shepherd commands through a started test host and checks what they leave in
 * ShepherdWorldData. The first test teleports the player, forces a forest encounter, reads phase,
 * target biome, anchor and forest count back from the data, and matches that count against the
 * debug HUD's action-bar line. The second shows force_patrol failing with result 0 while the
 * countdown that force_forest set stays in place.
 */
package com.brinero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ForceForestCommandTest {
    @Test
    void forceForestTargetsTheBiomeUnderfootWithNearbyForests(@TempDir Path gameDir) {
        // An empty config string starts the host with default settings.
        HostExample host = TestWorld.start(gameDir, "");
        host.run("tp 100.5 65 20.5");
        assertTrue(host.run("/shepherd force_forest").contains("result 1"));

        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        assertEquals("minecraft:forest", data.getTargetBiome());
        // The anchor is the block under the teleport target: 100.5 and 20.5 floor to 100 and 20.
        assertEquals(new BlockPos(100, 65, 20), data.getAnchor());
        assertTrue(data.isTargetForest("minecraft:forest", new BlockPos(100, 65, 20)));
        int anchors = data.getTargetForestCount();
        // More than one anchor means the command also registered forest positions around the
        // player, not only the one underfoot.
        assertTrue(anchors > 1, "nearby forests found: " + anchors);

        host.run("/shepherd debug_hud on");
        // The HUD line is only checked after 20 ticks, and it must end with the same anchor count
        // read from the data above.
        List<String> hud = host.run("tick 20");
        assertTrue(hud.stream().anyMatch(line -> line.startsWith("action_bar: ") && line.endsWith(" | anchors=" + anchors)), hud::toString);
    }

    @Test
    void forcePatrolSaysPatrolsAreDisabled(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        host.run("/shepherd force_forest");
        List<String> output = host.run("/shepherd force_patrol");
        assertTrue(output.contains("result 0"), output::toString);
        assertTrue(output.contains("error: [牧羊人] 巡逻机制已禁用"), output::toString);
        // The failed command leaves the phase set by force_forest untouched.
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, ShepherdWorldData.get(host.server).getPhase());
    }
}
