// Stand-in for Minecraft's DamageType, written from the mod's calls (not the host's code).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion, String scaling) {
}
