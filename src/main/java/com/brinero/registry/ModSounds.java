/*
 * Registers each sound event on one deferred register through the register helper, which derives
 * both the registry name and the sound id from a single string. Names are grouped under shepherd.
 * and renav. prefixes, and each field is a lazy handle that resolves only after the register has
 * fired.
 */
package com.brinero.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    /**
     * Must stay declared above the sound fields: static initializers run top to bottom, and
     * register would otherwise call SOUND_EVENTS while it is still null, failing class
     * initialization.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS,
            "brinero"
    );

    public static final RegistryObject<SoundEvent> AMBIENT = register("shepherd.ambient");
    public static final RegistryObject<SoundEvent> SPOTTED = register("shepherd.spotted");
    public static final RegistryObject<SoundEvent> PHASE1_SPAWN = register("shepherd.phase1_spawn");
    public static final RegistryObject<SoundEvent> PHASE2_MUSIC = register("shepherd.phase2_music");
    public static final RegistryObject<SoundEvent> PATROL_WARNING = register("shepherd.patrol_warning");
    public static final RegistryObject<SoundEvent> SHOTGUN_COCK = register("shepherd.shotgun_cock");
    public static final RegistryObject<SoundEvent> SHOTGUN_FIRE = register("shepherd.shotgun_fire");
    public static final RegistryObject<SoundEvent> PUNCH = register("shepherd.punch");
    public static final RegistryObject<SoundEvent> HURT = register("shepherd.hurt");
    public static final RegistryObject<SoundEvent> BREATH = register("shepherd.breath");
    public static final RegistryObject<SoundEvent> STEP_WALK = register("shepherd.step_walk");
    public static final RegistryObject<SoundEvent> STEP_RUN = register("shepherd.step_run");
    public static final RegistryObject<SoundEvent> FLEE = register("shepherd.flee");
    public static final RegistryObject<SoundEvent> DESPAWN = register("shepherd.despawn");
    public static final RegistryObject<SoundEvent> DEATH = register("shepherd.death");
    public static final RegistryObject<SoundEvent> DEATH_WIND = register("shepherd.death_wind");
    /**
     * These renav. entries share the brinero namespace with the shepherd ones; only the path
     * prefix separates them.
     */
    public static final RegistryObject<SoundEvent> RENAV_SPAWN = register("renav.spawn");
    public static final RegistryObject<SoundEvent> RENAV_ATTACK_HIT = register("renav.attack_hit");
    public static final RegistryObject<SoundEvent> RENAV_DEATH = register("renav.death");
    public static final RegistryObject<SoundEvent> RENAV_VOICE = register("renav.voice");

    private ModSounds() {
    }

    /**
     * The name is both the registry path and the sound id, so "shepherd.ambient" becomes
     * brinero:shepherd.ambient and must match the sounds.json key. Each name may be registered
     * only once.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        // The lambda captures name and runs only when the register fires, so the SoundEvent is
        // built then, from the same brinero:name location that serves as the registry key.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation("brinero", name)));
    }
}
