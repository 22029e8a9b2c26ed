// Stand-in for Minecraft's BlockState, written from the mod's calls (not the host's code).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * The single state of a block; get it with Block.defaultBlockState().
 */
public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block block) {
        super(block);
    }

    @Override
    public String toString() {
        return "Block{" + m_60734_().getName() + "}";
    }
}
