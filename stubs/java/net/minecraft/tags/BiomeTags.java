// Stand-in for Minecraft's BiomeTags, written from the mod's calls (not the host's code).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** The biome tags the mod checks. */
public final class BiomeTags {
    /** IS_TAIGA. */
    public static final TagKey<Biome> f_207609_ = TagKey.create(Registries.BIOME, new ResourceLocation("is_taiga"));
    /** IS_FOREST. */
    public static final TagKey<Biome> f_207611_ = TagKey.create(Registries.BIOME, new ResourceLocation("is_forest"));

    private BiomeTags() {
    }
}
