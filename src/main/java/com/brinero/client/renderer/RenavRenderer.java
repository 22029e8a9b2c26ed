/*
 * GeckoLib renderer that draws Renav entities with a RenavModel and sets the inherited f_114477_
 * field to 0.4 when constructed.
 */
package com.brinero.client.renderer;

import com.brinero.client.model.RenavModel;
import com.brinero.entity.RenavEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class RenavRenderer extends GeoEntityRenderer<RenavEntity> {
    public RenavRenderer(EntityRendererProvider.Context context) {
        super(context, new RenavModel());
        this.f_114477_ = 0.4f;
    }
}
