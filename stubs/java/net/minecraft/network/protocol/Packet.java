// Stand-in for Minecraft's Packet, written from the mod's calls (not the host's code).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
