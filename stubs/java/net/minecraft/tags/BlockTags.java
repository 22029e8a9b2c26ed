// Stand-in for Minecraft's BlockTags, written from the mod's calls (not the host's code).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The block tags the mod checks. */
public final class BlockTags {
    /** LOGS. */
    public static final TagKey<Block> f_13106_ = TagKey.create(Registries.BLOCK, new ResourceLocation("logs"));

    private BlockTags() {
    }
}
