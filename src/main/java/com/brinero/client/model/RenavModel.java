/*
 * Points GeckoLib at the Renav entity's geometry, texture and animation files in the mod's
 * namespace. Every method ignores the entity passed in, so all Renav entities share one set of
 * assets.
 */
package com.brinero.client.model;

import com.brinero.BrineRoMod;
import com.brinero.entity.RenavEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class RenavModel extends GeoModel<RenavEntity> {
    @Override
    public ResourceLocation getModelResource(RenavEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "geo/renav.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(RenavEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "textures/entity/renav.png");
    }

    @Override
    public ResourceLocation getAnimationResource(RenavEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "animations/renav.animation.json");
    }
}
