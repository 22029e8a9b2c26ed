// Stand-in for Forge's RegistryObject, written from the mod's calls (not the host's code).
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * A handle on the entry registered under an id; it reads the registry on every call, so it follows
 * each load.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private final IForgeRegistry<?> registry;

    RegistryObject(ResourceLocation id, IForgeRegistry<?> registry) {
        this.id = id;
        this.registry = registry;
    }

    /**
     * The registered value. Throws NullPointerException before it is registered.
     */
    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Object value = registry.getValue(id);
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return (T) value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public boolean isPresent() {
        return registry.containsKey(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RegistryObject<?> that && that.registry == registry && that.id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(registry), id);
    }

    @Override
    public String toString() {
        return "RegistryObject[" + id + "]";
    }
}
