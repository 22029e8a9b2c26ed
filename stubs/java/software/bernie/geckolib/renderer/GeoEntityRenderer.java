// Stand-in for GeckoLib's GeoEntityRenderer, written from the mod's calls (not the host's code).
package software.bernie.geckolib.renderer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renderer for an animatable entity. The stand-in draws nothing; it holds the model and answers
 * the overlay and death-rotation questions that subclasses may override.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(EntityRendererProvider.Context renderManager, GeoModel<T> model) {
        super(renderManager);
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return this.model;
    }

    /**
     * Packed overlay for the entity: the red tint row while a living entity is dead or dying,
     * otherwise the plain row; u (0..1) selects the white-flash column.
     */
    public int getPackedOverlay(T animatable, float u, float partialTick) {
        boolean hurt = animatable instanceof LivingEntity living && living.m_21224_();
        return OverlayTexture.pack((int) (u * 15.0F), hurt ? 3 : 10);
    }

    /**
     * Same as the three-argument overload with u = 0.
     */
    public int getPackedOverlay(T animatable, float partialTick) {
        return getPackedOverlay(animatable, 0.0F, partialTick);
    }

    /**
     * How far, in degrees, the body tips over while dying.
     */
    protected float getDeathMaxRotation(T animatable) {
        return 90.0F;
    }
}
