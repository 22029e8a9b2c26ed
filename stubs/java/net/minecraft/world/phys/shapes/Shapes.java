// Stand-in for Minecraft's Shapes, written from the mod's calls (not the host's code).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** The shared collision shapes. */
public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
    private static final VoxelShape EMPTY = new VoxelShape(null);

    private Shapes() {
    }

    /** The full cube. */
    public static VoxelShape block() {
        return BLOCK;
    }

    /** No collision. */
    public static VoxelShape empty() {
        return EMPTY;
    }
}
