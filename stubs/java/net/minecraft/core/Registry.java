// Stand-in for Minecraft's Registry, written from the mod's calls (not the host's code).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A keyed collection of values of one kind. */
public interface Registry<T> {
    /** getHolderOrThrow: the entry's holder; throws IllegalStateException when missing. */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** The value registered under id, or null. */
    T get(ResourceLocation id);

    /** The key of this registry. */
    ResourceKey<? extends Registry<T>> key();
}
