// Stand-in for Minecraft's EntityRenderer, written from the mod's calls (not the host's code).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * Base of entity renderers. The stand-in draws nothing.
 */
public abstract class EntityRenderer<T extends Entity> {
    /**
     * shadowRadius: radius of the round shadow under the entity.
     */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }
}
