// Stand-in for Minecraft's EntityRendererProvider, written from the mod's calls (not the host's code).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/**
 * Makes a renderer for one entity type, usually a renderer constructor reference.
 */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * What renderers are built with. The stand-in's carries nothing.
     */
    class Context {
        public Context() {
        }
    }
}
