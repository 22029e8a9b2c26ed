/*
 * Queues three items on a brinero deferred register: a spawn egg for each of the two entity types,
 * and a note item.
 */
package com.brinero.registry;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(
            ForgeRegistries.ITEMS,
            "brinero"
    );

    public static final RegistryObject<Item> SHEPHERD_SPAWN_EGG = ITEMS.register(
            "shepherd_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.SHEPHERD, 0x9A6B3F, 0xE8D7A8, new Item.Properties())
    );

    public static final RegistryObject<Item> RENAV_SPAWN_EGG = ITEMS.register(
            "renav_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.RENAV, 0x00AFAF, 0x799C65, new Item.Properties())
    );

    public static final RegistryObject<Item> SHEPHERD_NOTE = ITEMS.register(
            "shepherd_note",
            () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON))
    );

    private ModItems() {
    }
}
