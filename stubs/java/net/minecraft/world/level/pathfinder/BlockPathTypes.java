// Stand-in for Minecraft's BlockPathTypes, written from the mod's calls (not the host's code).
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    OPEN,
    WALKABLE,
    BLOCKED,
    WATER,
    WATER_BORDER
}
