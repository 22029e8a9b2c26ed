// Stand-in for Minecraft's BlockBehaviour, written from the mod's calls (not the host's code).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Superclass of Block; its nested BlockStateBase holds what a block state answers.
 */
public abstract class BlockBehaviour {
    /**
     * A block state. Everything comes from the block: the stand-in has one state per block.
     */
    public abstract static class BlockStateBase {
        private final Block block;

        protected BlockStateBase(Block block) {
            this.block = block;
        }

        /**
         * is(TagKey): true if the block is in the tag.
         */
        public boolean m_204336_(TagKey<Block> tag) {
            return this.block.getTags().contains(tag);
        }

        /**
         * is(Block): true if this state belongs to that block.
         */
        public boolean m_60713_(Block block) {
            return this.block == block;
        }

        /**
         * getBlock.
         */
        public Block m_60734_() {
            return this.block;
        }

        /**
         * getCollisionShape: a full cube for blocks with collision, empty otherwise. The level,
         * position and context do not change it.
         */
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return this.block.hasCollision() ? Shapes.block() : Shapes.empty();
        }

        /**
         * getCollisionShape with the empty collision context.
         */
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            return m_60742_(level, pos, CollisionContext.m_82749_());
        }

        /**
         * getFluidState: the block's fluid, Fluids.EMPTY if none.
         */
        public FluidState m_60819_() {
            return this.block.getFluidState();
        }
    }
}
