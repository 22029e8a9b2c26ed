// Stand-in for Minecraft's MobSpawnType, written from the mod's calls (not the host's code).
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    COMMAND,
    SPAWN_EGG,
    EVENT
}
