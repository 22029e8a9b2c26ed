package com.brinero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;

import host.HostExample;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each case saves, then starts the host again on the same folder and reads the state back from
 * the new level and its world data.
 */
class SaveAndReloadTest {
    private static final String HARMLESS_SHOTGUN = "[spawning]\nspawn_chance = 0.0\n"
            + "[combat]\nshotgun_pellet_damage = 0.0\npunch_damage = 0.0\nshotgun_cooldown_ticks = 1200\n";

    @Test
    void combatShepherdAndItsShellsComeBack(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, HARMLESS_SHOTGUN);
        // The first pass of COMBAT also brings in a renav; the shepherd fires its one shot. It
        // stands about 50 blocks from the origin, beyond the 24-block aggro of command-spawned
        // shepherds, which would put a shepherd without a phase back into COMBAT after a restart.
        TestWorld.run(host, "tp 40.5 65 3.5", "look -90 0", "/shepherd spawn_phase2", "tick 40");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        UUID shepherdId = data.getShepherdUuid().orElseThrow();
        UUID renavId = data.getRenavUuid().orElseThrow();
        int shells = find(host, ShepherdEntity.class, shepherdId).getShellsLoaded();
        assertEquals(7, shells);
        TestWorld.run(host, "save");

        // Out of range after the restart, so the shepherd cannot spend another shell.
        HostExample restarted = TestWorld.start(gameDir, HARMLESS_SHOTGUN + "shotgun_max_range = 1\n");
        ShepherdWorldData reloaded = ShepherdWorldData.get(restarted.server);
        assertEquals(ShepherdPhase.COMBAT, reloaded.getPhase());
        assertEquals(Optional.of(shepherdId), reloaded.getShepherdUuid());
        assertEquals(Optional.of(renavId), reloaded.getRenavUuid());
        ShepherdEntity shepherd = find(restarted, ShepherdEntity.class, shepherdId);
        assertEquals(ShepherdPhase.COMBAT, shepherd.getShepherdPhase());
        assertEquals(shells, shepherd.getShellsLoaded());
        assertTrue(find(restarted, RenavEntity.class, renavId).isCombatMode());
    }

    @Test
    void guardRenavAndChaseCountdownComeBack(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir,
                "[spawning]\nspawn_chance = 0.0\nobservation_base_seconds = 1\nchase_base_seconds = 600\n");
        // The observer appears, is spotted up close, runs off unseen; the chase countdown then
        // brings a guarding renav.
        TestWorld.run(host, "tp 17.5 65 3.5", "look -90 0", "/shepherd force_forest", "tick 60",
                "tp 29.5 65 -0.5", "tick 2", "look 90 0", "tick 100");
        ShepherdWorldData data = ShepherdWorldData.get(host.server);
        assertEquals(ShepherdPhase.CHASE_COUNTDOWN, data.getPhase());
        UUID renavId = data.getRenavUuid().orElseThrow();
        int chaseTicks = data.getChaseTicks();
        TestWorld.run(host, "save");

        HostExample restarted = new HostExample(gameDir, 0L);
        ShepherdWorldData reloaded = ShepherdWorldData.get(restarted.server);
        assertEquals(ShepherdPhase.CHASE_COUNTDOWN, reloaded.getPhase());
        assertEquals("minecraft:forest", reloaded.getTargetBiome());
        assertEquals(new BlockPos(17, 65, 3), reloaded.getAnchor());
        // The restart's first second holds one pass with the player inside the target forest.
        assertEquals(chaseTicks - 20, reloaded.getChaseTicks());
        assertEquals(Optional.of(renavId), reloaded.getRenavUuid());
        RenavEntity renav = find(restarted, RenavEntity.class, renavId);
        assertTrue(renav.isGuardMode());
        CompoundTag saved = new CompoundTag();
        renav.m_7380_(saved);
        assertEquals("minecraft:forest", saved.m_128461_("HomeBiome"));
        assertEquals(new BlockPos(17, 65, 3), new BlockPos(saved.m_128451_("HomeX"), saved.m_128451_("HomeY"), saved.m_128451_("HomeZ")));
    }

    private static <T extends Entity> T find(HostExample host, Class<T> type, UUID id) {
        return TestWorld.all(host, type).stream().filter(entity -> entity.m_20148_().equals(id)).findFirst().orElseThrow();
    }
}
