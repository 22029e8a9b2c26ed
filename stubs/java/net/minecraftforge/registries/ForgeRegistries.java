// Stand-in for Forge's ForgeRegistries, written from the mod's calls (not the host's code).
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "entity_type")));
    public static final IForgeRegistry<Item> ITEMS =
            new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "item")));
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS =
            new ForgeRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "sound_event")));

    private ForgeRegistries() {
    }

    /**
     * Every registry, in the order ModLoader posts their RegisterEvents.
     */
    public static List<IForgeRegistry<?>> all() {
        return List.of(ENTITY_TYPES, ITEMS, SOUND_EVENTS);
    }

    /**
     * Empties every registry, as at a fresh game start.
     */
    public static void clearAll() {
        for (IForgeRegistry<?> registry : all()) {
            registry.clear();
        }
    }
}
