/*
 * Client-only mod-bus subscriber that binds the shepherd and Renav entity types to their GeckoLib
 * renderers when the renderer registration event fires; each renderer is built through its
 * constructor reference from the event's renderer context.
 */
package com.brinero.client;

import com.brinero.BrineRoMod;
import com.brinero.client.renderer.RenavRenderer;
import com.brinero.client.renderer.ShepherdRenderer;
import com.brinero.registry.ModEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = BrineRoMod.MODID, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BrineRoClient {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private BrineRoClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.SHEPHERD.get(), ShepherdRenderer::new);
        event.registerEntityRenderer(ModEntities.RENAV.get(), RenavRenderer::new);
    }
}
