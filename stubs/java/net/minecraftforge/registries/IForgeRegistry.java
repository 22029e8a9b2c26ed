// Stand-in for Forge's IForgeRegistry, written from the mod's calls (not the host's code).
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    /**
     * The registry's key, e.g. minecraft:entity_type.
     */
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    /**
     * Adds value under id. Throws IllegalStateException when the id or the value is already
     * registered.
     */
    void register(ResourceLocation id, V value);

    /**
     * The value under id, or null.
     */
    V getValue(ResourceLocation id);

    /**
     * The id of value (compared by identity), or null.
     */
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation id);

    /**
     * Values in registration order.
     */
    Collection<V> getValues();

    /**
     * Ids in registration order.
     */
    Set<ResourceLocation> getKeys();

    boolean isEmpty();

    /**
     * Removes every entry, as at a fresh game start.
     */
    void clear();
}
