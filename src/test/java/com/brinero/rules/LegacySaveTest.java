/*
 * Writes hand-built NBT in older layouts into the world's data file before a host starts, then
 * reads back what ShepherdWorldData made of it. The first test covers PATROL saves and the
 * PatrolActive flag. With a forest the phase becomes the observation countdown, without one it
 * becomes NONE, and in another phase the phase stays; each time the stored shepherd and renav
 * UUIDs are dropped. The second shows the single RelentlessTarget key joined with the
 * RelentlessTargets list, and malformed UUID strings left out of each list.
 */
package com.brinero.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;
import com.brinero.world.ShepherdPhase;
import com.brinero.world.ShepherdWorldData;
import com.brinero.world.ShepherdWorldData.TargetForestAnchor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacySaveTest {
    /**
     * Fixed UUIDs let the tests compare sets and Optionals exactly.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    private static final UUID C = UUID.fromString("00000000-0000-0000-0000-00000000000c");

    /**
     * An old save of day 0 in a cooldown until day 3, so the game loads it and only re-checks the
     * timers while the state stays as loaded.
     */
    private static CompoundTag oldSave(String phase) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Day", 0);
        tag.m_128405_("CooldownUntilDay", 3);
        tag.m_128359_("Phase", phase);
        return tag;
    }

    /** Writes the data file as the game does (tag under "data") and starts the game on it. */
    private static ShepherdWorldData load(Path gameDir, CompoundTag save) throws IOException {
        // Each call gets its own gameDir, so the several saves in one test load into separate
        // worlds.
        Path file = gameDir.resolve("world/data/brinero_shepherd_state.dat");
        Files.createDirectories(file.getParent());
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", save);
        NbtIo.write(root, file);
        // Starting the host loads the file; the data returned is what that load produced.
        return ShepherdWorldData.get(TestWorld.start(gameDir, "").server);
    }

    private static ListTag strings(String... values) {
        ListTag list = new ListTag();
        for (String value : values) {
            // Each value goes in as a plain string tag, so malformed UUIDs reach the loader
            // unchanged.
            list.add(StringTag.m_129297_(value));
        }
        return list;
    }

    @Test
    void patrolSavesFallBackAndDropTheirEntities(@TempDir Path gameDir) throws IOException {
        // A patrol in a forest kept only as TargetBiome + Anchor resumes the countdown
        CompoundTag withForest = oldSave("PATROL");
        withForest.m_128359_("TargetBiome", "minecraft:forest");
        withForest.m_128405_("AnchorX", 10);
        withForest.m_128405_("AnchorY", 65);
        withForest.m_128405_("AnchorZ", -4);
        withForest.m_128362_("ShepherdUuid", A);
        withForest.m_128362_("RenavUuid", B);
        withForest.m_128405_("PatrolLifetimeTicks", 500);
        // The "forest" subdirectory keeps this world apart from the later loads.
        ShepherdWorldData data = load(gameDir.resolve("forest"), withForest);
        assertEquals(ShepherdPhase.OBSERVATION_COUNTDOWN, data.getPhase());
        // TargetBiome together with AnchorX/Y/Z becomes one target-forest anchor.
        assertEquals(List.of(new TargetForestAnchor("minecraft:forest", new BlockPos(10, 65, -4))), data.getTargetForests());
        assertEquals(Optional.empty(), data.getShepherdUuid());
        assertEquals(Optional.empty(), data.getRenavUuid());
        // The stored patrol lifetime of 500 comes back as 0.
        assertEquals(0, data.getPatrolLifetimeTicks());

        // Without a forest it falls back to no phase
        CompoundTag noForest = oldSave("PATROL");
        noForest.m_128362_("ShepherdUuid", A);
        // With no TargetBiome there is no forest to count down in.
        assertEquals(ShepherdPhase.NONE, load(gameDir.resolve("none"), noForest).getPhase());

        // An active patrol flag in another phase keeps the phase but drops the ids
        CompoundTag flagged = oldSave("OBSERVE");
        flagged.m_128359_("TargetBiome", "minecraft:forest");
        flagged.m_128379_("PatrolActive", true);
        flagged.m_128362_("ShepherdUuid", A);
        data = load(gameDir.resolve("flag"), flagged);
        assertEquals(ShepherdPhase.OBSERVE, data.getPhase());
        assertFalse(data.isPatrolActive());
        assertEquals(Optional.empty(), data.getShepherdUuid());
    }

    @Test
    void singleRelentlessKeyMergesAndBadUuidStringsAreSkipped(@TempDir Path gameDir) throws IOException {
        CompoundTag save = oldSave("NONE");
        save.m_128362_("RelentlessTarget", A);
        save.m_128365_("RelentlessTargets", strings("not-a-uuid", B.toString()));
        // C is the only valid entry; the empty string and "1-2-3-4-5-6" are skipped.
        save.m_128365_("TargetPlayers", strings(C.toString(), "", "1-2-3-4-5-6"));
        save.m_128365_("PlayersInsideTarget", strings("zzz", B.toString()));
        ShepherdWorldData data = load(gameDir, save);

        // A comes from the single key and B from the list, with "not-a-uuid" dropped.
        assertEquals(Set.of(A, B), data.getRelentlessTargetUuids());
        assertEquals(Set.of(C), data.getTargetPlayerUuids());
        // B survives in the inside-player list even though "zzz" comes before it.
        assertTrue(data.wasPlayerInside(B));
    }
}
