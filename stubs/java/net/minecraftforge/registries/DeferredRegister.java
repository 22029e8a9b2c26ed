// Stand-in for Forge's DeferredRegister, written from the mod's calls (not the host's code).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Collects name -> supplier pairs; on each RegisterEvent for its registry it calls every supplier
 * once and registers the value under modid:name.
 */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean seenRegisterEvent;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot add " + name + " to a DeferredRegister after its RegisterEvent was posted");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id, registry);
        if (entries.containsKey(object)) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    /**
     * Listens on the mod bus for the RegisterEvent of this register's registry.
     */
    public void register(IEventBus bus) {
        // A second call adds a second listener, so each entry would be registered twice. Forge's
        // DeferredRegister rejects registering itself on more than one event bus.
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.getForgeRegistry() != registry) {
            return;
        }
        Map<RegistryObject<T>, Supplier<? extends T>> snapshot;
        synchronized (this) {
            seenRegisterEvent = true;
            snapshot = new LinkedHashMap<>(entries);
        }
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : snapshot.entrySet()) {
            T value = entry.getValue().get();
            if (value == null) {
                throw new NullPointerException("Registry object supplier returned null for " + entry.getKey().getId());
            }
            registry.register(entry.getKey().getId(), value);
        }
    }
}
