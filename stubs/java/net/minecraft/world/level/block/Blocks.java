// Stand-in for Minecraft's Blocks, written from the mod's calls (not the host's code).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;

/**
 * The blocks the stand-in knows. Solids and leaves collide as a full cube; air, water and
 * powder snow do not collide.
 */
public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", false);
    public static final Block STONE = new Block("minecraft:stone", true);
    public static final Block DIRT = new Block("minecraft:dirt", true);
    public static final Block GRASS_BLOCK = new Block("minecraft:grass_block", true);
    public static final Block OAK_LOG = new Block("minecraft:oak_log", true, Fluids.EMPTY, Set.of(BlockTags.f_13106_));
    public static final Block OAK_LEAVES = new LeavesBlock("minecraft:oak_leaves");
    /**
     * WATER: no collision; its state holds Fluids.WATER.
     */
    public static final Block f_49990_ = new Block("minecraft:water", false, Fluids.WATER, Set.of());
    /**
     * ICE.
     */
    public static final Block f_50126_ = new Block("minecraft:ice", true);
    /**
     * PACKED_ICE.
     */
    public static final Block f_50354_ = new Block("minecraft:packed_ice", true);
    /**
     * BLUE_ICE.
     */
    public static final Block f_50568_ = new Block("minecraft:blue_ice", true);
    /**
     * POWDER_SNOW: no collision (entities sink into it).
     */
    public static final Block f_152499_ = new Block("minecraft:powder_snow", false);

    private Blocks() {
    }
}
