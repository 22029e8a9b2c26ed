// Stand-in for Minecraft's VoxelShape, written from the mod's calls (not the host's code).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** A block's collision shape: one block-local box, or nothing. Made through Shapes. */
public final class VoxelShape {
    private final AABB bounds;

    VoxelShape(AABB bounds) {
        this.bounds = bounds;
    }

    /** isEmpty: true if the shape has no volume. */
    public boolean m_83281_() {
        return bounds == null;
    }

    /** The shape's box in block-local 0..1 coordinates; throws for an empty shape. */
    public AABB bounds() {
        if (bounds == null) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return bounds;
    }

    @Override
    public String toString() {
        return bounds == null ? "VoxelShape[empty]" : "VoxelShape[" + bounds + "]";
    }
}
