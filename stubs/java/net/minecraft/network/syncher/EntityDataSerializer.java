// Stand-in for Minecraft's EntityDataSerializer, written from the mod's calls (not the host's code).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
