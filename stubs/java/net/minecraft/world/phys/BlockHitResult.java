// Stand-in for Minecraft's BlockHitResult, written from the mod's calls (not the host's code).
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** A ray trace against blocks: a hit on a block, or a miss. */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final boolean miss;

    /** A hit on the block at pos. */
    public BlockHitResult(Vec3 location, BlockPos blockPos) {
        this(location, blockPos, false);
    }

    private BlockHitResult(Vec3 location, BlockPos blockPos, boolean miss) {
        super(location);
        this.blockPos = blockPos;
        this.miss = miss;
    }

    /** A miss ending at location. */
    public static BlockHitResult miss(Vec3 location, BlockPos blockPos) {
        return new BlockHitResult(location, blockPos, true);
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    @Override
    public String toString() {
        return "BlockHitResult{" + m_6662_() + " at " + location + ", " + blockPos + "}";
    }
}
