/*
 * Counts action bar lines carrying the mod's prefix during ticks to test the debug_hud toggle. The
 * HUD must be off by default and give one line per 20 ticks when on. A repeated "on" must keep it
 * on, an explicit "off" must turn it off, and the console must be refused.
 */
package com.brinero.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;

import host.HostExample;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugHudCommandTest {
    private static long hudLines(HostExample host, int ticks) {
        // Only prefixed action bar lines are counted, so other output does not change the totals.
        return host.run("tick " + ticks).stream().filter(line -> line.startsWith("action_bar: [牧羊人] ")).count();
    }

    @Test
    void hudLineEverySecondWhileOnAndConsoleIsRefused(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "");
        assertEquals(0, hudLines(host, 40));

        assertTrue(host.run("/shepherd debug_hud").contains("chat: [牧羊人] 调试HUD已开启"));
        // 40 ticks with the HUD on give 2 lines, one per second.
        assertEquals(2, hudLines(host, 40));
        assertTrue(host.run("/shepherd debug_hud").contains("chat: [牧羊人] 调试HUD已关闭"));
        assertEquals(0, hudLines(host, 40));

        // Running "on" twice leaves the HUD on instead of flipping it back as the bare toggle
        // would, so 60 ticks then give 3 lines.
        host.run("/shepherd debug_hud on");
        host.run("/shepherd debug_hud on");
        assertEquals(3, hudLines(host, 60));
        assertTrue(host.run("/shepherd debug_hud off").contains("result 1"));
        assertEquals(0, hudLines(host, 40));

        for (String command : new String[]{"debug_hud", "debug_hud on", "debug_hud off"}) {
            // The console form runs without a player, and each of the three variants must fail
            // with result 0 and the error line.
            List<String> output = host.run("console shepherd " + command);
            assertTrue(output.contains("result 0"), output::toString);
            assertTrue(output.contains("console: [error] [牧羊人] debug_hud 必须由玩家执行"), output::toString);
        }
    }
}
