// Stand-in for Minecraft's MappedRegistry, written from the mod's calls (not the host's code).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A plain map-backed registry. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        return register(entryKey, value, Set.of());
    }

    /** Registers a value together with the tags it belongs to. */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, Set<TagKey<T>> tags) {
        // Unlike Minecraft's MappedRegistry, this stub has no frozen state, so a late registration
        // is never refused, and each entry's tags are fixed here when it is registered rather than
        // bound afterwards.
        if (!entryKey.registry().equals(key.m_135782_())) {
            throw new IllegalArgumentException("Key " + entryKey + " does not belong to " + key);
        }
        if (entries.containsKey(entryKey.m_135782_())) {
            throw new IllegalStateException("Duplicate key " + entryKey + " in " + key);
        }
        Holder.Reference<T> holder = Holder.Reference.create(entryKey, value, tags);
        entries.put(entryKey.m_135782_(), holder);
        return holder;
    }

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entryKey.registry().equals(key.m_135782_())
                ? entries.get(entryKey.m_135782_()) : null;
        if (holder == null) {
            throw new IllegalStateException("Missing key in " + key + ": " + entryKey);
        }
        return holder;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = entries.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
