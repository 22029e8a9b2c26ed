/*
 * Mod entry point that wires everything up while it is being constructed. It initializes GeckoLib
 * and attaches the entity, item and sound deferred registers and the attribute listener to the mod
 * event bus. It then registers the common config spec and subscribes this instance, the command
 * class and the server-event class to the global Forge bus. Registry entries are read only later,
 * inside the attribute event, after the deferred registers have filled them.
 */
package com.brinero;

import com.mojang.logging.LogUtils;
import com.brinero.command.ShepherdCommands;
import com.brinero.config.ShepherdConfig;
import com.brinero.entity.RenavEntity;
import com.brinero.entity.ShepherdEntity;
import com.brinero.registry.ModEntities;
import com.brinero.registry.ModItems;
import com.brinero.registry.ModSounds;
import com.brinero.world.ShepherdServerEvents;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

import software.bernie.geckolib.GeckoLib;

@Mod(BrineRoMod.MODID)
public class BrineRoMod {
    public static final String MODID = "brinero";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BrineRoMod() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

        GeckoLib.initialize();

        ModEntities.ENTITY_TYPES.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);

        modEventBus.addListener(this::registerEntityAttributes);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ShepherdConfig.SPEC);

        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(ShepherdCommands.class);
        MinecraftForge.EVENT_BUS.register(ShepherdServerEvents.class);
    }

    /**
     * Supplies attribute maps for both custom entity types. Each createAttributes() builder is
     * finished with m_22265_ and stored against the type taken from its registry object, which is
     * valid only once registration has run.
     */
    private void registerEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(ModEntities.SHEPHERD.get(), ShepherdEntity.createAttributes().m_22265_());
        event.put(ModEntities.RENAV.get(), RenavEntity.createAttributes().m_22265_());
    }
}
