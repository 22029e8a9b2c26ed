package com.brinero.rules;

import static com.brinero.world.ShepherdServerEvents.drySpawnAtColumn;
import static com.brinero.world.ShepherdServerEvents.isDrySurfaceSpawnPos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinero.TestWorld;

import host.HostExample;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrySpawnTest {
    @Test
    void onlyDryOpenGroundAtTheSurfaceIsASpawnSpot(@TempDir Path gameDir) {
        HostExample host = TestWorld.start(gameDir, "[spawning]\nspawn_chance = 0.0\n");
        ServerLevel level = host.level;
        // Open grass near the origin (no oak within 8 blocks)
        assertEquals(Optional.of(new BlockPos(0, 65, 0)), drySpawnAtColumn(level, 0, 0));
        assertTrue(isDrySurfaceSpawnPos(level, new BlockPos(0, 65, 0)));

        // Under an oak crown the heightmap skips the leaves, but they fill the 4-block body space
        assertEquals(Optional.empty(), drySpawnAtColumn(level, 8, 7));
        // A leaf block just over the head (y+4) only touches the shepherd's 4-high box
        level.setBlock(new BlockPos(-3, 69, 0), Blocks.OAK_LEAVES.defaultBlockState());
        assertFalse(isDrySurfaceSpawnPos(level, new BlockPos(-3, 65, 0)));

        // The pond: water is the ground
        assertEquals(Optional.empty(), drySpawnAtColumn(level, -60, 60));
        // Water in a neighbouring column
        level.setBlock(new BlockPos(4, 65, 0), Blocks.f_49990_.defaultBlockState());
        assertFalse(isDrySurfaceSpawnPos(level, new BlockPos(3, 65, 0)));

        // Under a stone overhang above the body space the ground is not the surface any more; the
        // column answers the top of the overhang instead
        level.setBlock(new BlockPos(0, 70, -3), Blocks.STONE.defaultBlockState());
        assertFalse(isDrySurfaceSpawnPos(level, new BlockPos(0, 65, -3)));
        assertEquals(Optional.of(new BlockPos(0, 71, -3)), drySpawnAtColumn(level, 0, -3));
    }
}
