/*
 * Declares one resource key, brinero:shepherd_bullet, in the damage type registry; holding the key
 * registers nothing, it only names the entry for lookups.
 */
package com.brinero.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> SHEPHERD_BULLET = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("brinero", "shepherd_bullet")
    );

    private ModDamageTypes() {
    }
}
