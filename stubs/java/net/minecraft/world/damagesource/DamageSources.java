// Stand-in for Minecraft's DamageSources, written from the mod's calls (not the host's code).
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    private DamageSource source(String id, LivingEntity attacker) {
        return new DamageSource(damageTypes.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", id))),
                attacker, attacker);
    }

    /**
     * Each call builds a new source, unlike Minecraft, which returns one generic instance made in
     * its constructor.
     */
    public DamageSource m_269264_() {
        return source("generic", null);
    }

    public DamageSource m_269333_(LivingEntity mob) {
        return source("mob", mob);
    }

    public DamageSource playerAttack(Player player) {
        return source("player", player);
    }
}
