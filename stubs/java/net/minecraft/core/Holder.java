// Stand-in for Minecraft's Holder, written from the mod's calls (not the host's code).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A handle on a registry value, possibly with its key and tags. */
public interface Holder<T> {
    T value();

    /** unwrapKey: the registry key if this is a registry reference, otherwise empty. */
    Optional<ResourceKey<T>> m_203543_();

    /** is: true if the value is in the tag. */
    boolean m_203656_(TagKey<T> tag);

    /** A holder with no key and no tags. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override
            public T value() {
                return value;
            }

            @Override
            public Optional<ResourceKey<T>> m_203543_() {
                return Optional.empty();
            }

            @Override
            public boolean m_203656_(TagKey<T> tag) {
                return false;
            }

            @Override
            public String toString() {
                return "Direct{" + value + "}";
            }
        };
    }

    /** A registered entry: key, value and its tags. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags;

        private Reference(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = Set.copyOf(tags);
        }

        public static <T> Reference<T> create(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
            return new Reference<>(key, value, tags);
        }

        /** key. */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
