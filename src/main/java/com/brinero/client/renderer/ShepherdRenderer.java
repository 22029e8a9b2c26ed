/*
 * GeckoLib renderer for the shepherd that keeps the body upright while it dies and swaps the
 * overlay used during death.
 */
package com.brinero.client.renderer;

import com.brinero.client.model.ShepherdModel;
import com.brinero.entity.ShepherdEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class ShepherdRenderer extends GeoEntityRenderer<ShepherdEntity> {
    public ShepherdRenderer(EntityRendererProvider.Context context) {
        super(context, new ShepherdModel());
        this.f_114477_ = 0.45f;
    }

    /**
     * Returning 0 gives GeckoLib's death rotation a maximum of zero degrees, so the body is not
     * tipped over while dying.
     */
    @Override
    protected float getDeathMaxRotation(ShepherdEntity animatable) {
        return 0f;
    }

    /**
     * While isShepherdDeathAnimating() or m_21224_() holds, both overloads return
     * OverlayTexture.f_118083_ instead of the inherited value, so whichever overload GeckoLib
     * calls gives the same result.
     */
    @Override
    public int getPackedOverlay(ShepherdEntity animatable, float u, float partialTick) {
        return animatable.isShepherdDeathAnimating() || animatable.m_21224_()
                ? OverlayTexture.f_118083_
                : super.getPackedOverlay(animatable, u, partialTick);
    }

    @Override
    public int getPackedOverlay(ShepherdEntity animatable, float partialTick) {
        return animatable.isShepherdDeathAnimating() || animatable.m_21224_()
                ? OverlayTexture.f_118083_
                : super.getPackedOverlay(animatable, partialTick);
    }
}
