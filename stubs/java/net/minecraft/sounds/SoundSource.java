// Stand-in for Minecraft's SoundSource, written from the mod's calls (not the host's code).
package net.minecraft.sounds;

/** The sound categories (volume sliders). */
public enum SoundSource {
    MASTER,
    MUSIC,
    RECORDS,
    WEATHER,
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT,
    VOICE
}
