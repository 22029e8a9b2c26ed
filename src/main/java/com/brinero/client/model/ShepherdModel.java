/*
 * Gives GeckoLib fixed geometry, texture and animation locations for the shepherd entity, all in
 * the mod's namespace. The passed entity is never consulted, so every shepherd uses the same three
 * files whatever its state or phase.
 */
package com.brinero.client.model;

import com.brinero.BrineRoMod;
import com.brinero.entity.ShepherdEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ShepherdModel extends GeoModel<ShepherdEntity> {
    @Override
    public ResourceLocation getModelResource(ShepherdEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "geo/shepherd.geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(ShepherdEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "textures/entity/shepherd.png");
    }

    @Override
    public ResourceLocation getAnimationResource(ShepherdEntity animatable) {
        return new ResourceLocation(BrineRoMod.MODID, "animations/shepherd.animation.json");
    }
}
