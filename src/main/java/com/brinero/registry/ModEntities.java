/*
 * Queues two entity types, shepherd and renav, on a Forge deferred register under the brinero
 * namespace; the builder lambdas run only when that register fires, not when the class loads.
 */
package com.brinero.registry;

import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    /**
     * Nothing here reaches the game until ENTITY_TYPES is attached to a mod event bus; both
     * entries share this one register.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES,
            "brinero"
    );

    /**
     * The returned RegistryObject is a lazy handle, and calling get on it before registration has
     * run fails.
     */
    public static final RegistryObject<EntityType<ShepherdEntity>> SHEPHERD = ENTITY_TYPES.register(
            "shepherd",
            () -> EntityType.Builder.m_20704_(ShepherdEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 4.0f)
                    .m_20702_(10)
                    .m_20712_("shepherd")
    );

    public static final RegistryObject<EntityType<RenavEntity>> RENAV = ENTITY_TYPES.register(
            "renav",
            () -> EntityType.Builder.m_20704_(RenavEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6f, 1.9f)
                    .m_20702_(10)
                    .m_20712_("renav")
    );

    private ModEntities() {
    }
}
