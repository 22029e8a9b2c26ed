// Stand-in for Minecraft's Block, written from the mod's calls (not the host's code).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A block type: an id name, a collision flag (full cube or none), the fluid it holds and its
 * tags. Compared by identity.
 */
public class Block extends BlockBehaviour {
    private final String name;
    private final boolean hasCollision;
    private final FluidState fluidState;
    private final Set<TagKey<Block>> tags;
    private final BlockState defaultState;

    /**
     * A block with no fluid and no tags.
     */
    public Block(String name, boolean hasCollision) {
        this(name, hasCollision, Fluids.EMPTY, Set.of());
    }

    public Block(String name, boolean hasCollision, FluidState fluidState, Set<TagKey<Block>> tags) {
        this.name = name;
        this.hasCollision = hasCollision;
        this.fluidState = fluidState;
        this.tags = Set.copyOf(tags);
        this.defaultState = new BlockState(this);
    }

    /**
     * The id, e.g. "minecraft:stone".
     */
    public String getName() {
        return this.name;
    }

    /**
     * True for a full-cube collision shape, false for none.
     */
    public boolean hasCollision() {
        return this.hasCollision;
    }

    public FluidState getFluidState() {
        return this.fluidState;
    }

    public Set<TagKey<Block>> getTags() {
        return this.tags;
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
