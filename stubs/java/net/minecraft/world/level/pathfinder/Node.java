// Stand-in for Minecraft's pathfinder Node, written from the mod's calls (not the host's code).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public record Node(int x, int y, int z) {
    public BlockPos m_77288_() {
        return new BlockPos(x, y, z);
    }
}
