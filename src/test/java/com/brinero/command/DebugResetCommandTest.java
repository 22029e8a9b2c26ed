/*
 * Checks the /shepherd debug output, the effect of reset on the world data, and that the shepherd
 * command is unavailable below permission level 2. Debug output is read by position: its second
 * line holds the phase and target forest fields.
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugResetCommandTest {
    @Test
    void debugShowsTheStateAndResetClearsTheEncounter(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        List<String> before = host.run("/shepherd debug");
        assertTrue(before.contains("result 1"));
        // Debug prints six prefixed chat lines; this count pins the layout that get(1) relies on.
        assertEquals(6, before.stream().filter(line -> line.startsWith("chat: [牧羊人] ")).count(), before::toString);
        // In a fresh world the second line shows phase NONE and the empty target forest marker.
        assertTrue(before.get(1).contains("阶段=无(NONE)") && before.get(1).contains("目标树林=<无>"), before::toString);

        host.run("/shepherd force_forest");
        // After force_forest, the same line names minecraft:forest as the target.
        assertTrue(host.run("/shepherd debug").get(1).contains("目标树林=minecraft:forest"));

        assertTrue(host.run("/shepherd reset").contains("result 1"));
        String first = host.run("/shepherd debug").get(1);
        assertTrue(first.contains("阶段=无(NONE)") && first.contains("目标树林=<无>"), first);
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        assertEquals(ShepherdPhase.NONE, data.getPhase());
        // Reset clears every target forest as well as the phase.
        assertEquals(0, data.getTargetForestCount());
    }

    @Test
    void playersBelowLevelTwoHaveNoShepherdCommand(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        // At level 1 the shepherd command is absent, so each attempt fails with an Unknown error
        // rather than a permission message.
        host.run("op 1");
        for (String command : new String[]{"/shepherd debug", "/shepherd force_forest", "/shepherd give shepherd_note"}) {
            List<String> output = host.run(command);
            assertTrue(output.contains("result 0"), output::toString);
            assertTrue(output.stream().anyMatch(line -> line.startsWith("error: Unknown")), output::toString);
        }
        // The give command never ran, so slot 0 of the player's m_150109_ stays empty and the
        // phase stays NONE.
        assertTrue(host.player.m_150109_().getItem(0).isEmpty());
        assertEquals(ShepherdPhase.NONE, ShepherdWorldData.get(host.server).getPhase());

        // At level 2 the same debug command succeeds.
        host.run("op 2");
        assertTrue(host.run("/shepherd debug").contains("result 1"));
    }
}
