// Stand-in for Minecraft's ServerLevelAccessor, written from the mod's calls (not the host's code).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
