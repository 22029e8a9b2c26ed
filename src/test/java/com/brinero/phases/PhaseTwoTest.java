/*
 * Follows phase two from the end of phase one. The observer is stared away, the player stands at
 * the forest edge facing the open plains, and the chase countdown runs out. A renav in guard mode
 * arrives by COMBAT_READY with its UUID recorded, then the shepherd spawns in COMBAT away from the
 * player's view, at least 18 blocks off, with the phase-two music. Finally the test ticks until
 * the player's last damage source is the shepherd's bullet.
 */
package com.brinero.phases;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhaseTwoTest {
    @Test
    void chaseCountdownBringsRenavThenArmedShepherd(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, Phases.TOML);
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        // Same position and view as in PhaseOneTest, so phase one plays out the same way before
        // the chase.
        TestWorld.run(host, "tp 0.5 65 3", "look 0 0");
        Phases.until(host, ShepherdPhase.OBSERVE, 200);
        TestWorld.run(host, "tp 5.5 65 3");
        Phases.keepLookingAtObserver(host);
        // The player walks to the forest edge and looks out over the open plains (+X), where
        // nothing could hide a shepherd.
        TestWorld.run(host, "tp 298.5 65 0.5", "look -90 0");
        // Output from both waits is kept together so the renav's added line can be found in
        // either.
        List<String> output = new ArrayList<>(Phases.until(host, ShepherdPhase.CHASE_COUNTDOWN, 400));
        output.addAll(Phases.until(host, ShepherdPhase.COMBAT_READY, 200));

        assertTrue(output.stream().anyMatch(line -> line.startsWith("added brinero:renav")), String.join("\n", output));
        RenavEntity renav = TestWorld.all(host, RenavEntity.class).get(0);
        assertEquals(renav.m_20148_(), data.getRenavUuid().orElseThrow());
        assertTrue(renav.isGuardMode());

        output = Phases.until(host, ShepherdPhase.COMBAT, 200);
        ShepherdEntity shepherd = TestWorld.all(host, ShepherdEntity.class).get(0);
        assertEquals(shepherd.m_20148_(), data.getShepherdUuid().orElseThrow());
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        // A cosine under 0.2 puts the shepherd more than about 78 degrees off the player's look
        // direction.
        assertTrue(Phases.facing(host, shepherd) < 0.2D, "spawned out of the player's sight");
        assertTrue(Phases.horizontalDistance(host, shepherd) >= 18.0D);
        assertTrue(output.contains("sound: brinero:shepherd.phase2_music"), String.join("\n", output));

        output.clear();
        DamageSource last = null;
        // Reads the last damage source after every tick, for up to 600 ticks, and stops on the
        // first one whose id is shepherd_bullet.
        for (int i = 0; i < 600 && (last == null || !last.m_19385_().equals("shepherd_bullet")); i++) {
            output.addAll(host.run("tick"));
            last = host.player.getLastDamageSource();
        }
        assertEquals("shepherd_bullet", last == null ? null : last.m_19385_(), String.join("\n", output));
        // Health under 20.0 shows the hit did damage; Phases.TOML sets the pellet damage to 1.0.
        assertTrue(host.player.m_21223_() < 20.0F);
    }
}
