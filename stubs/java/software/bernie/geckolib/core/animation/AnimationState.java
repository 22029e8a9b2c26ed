// Stand-in for GeckoLib's AnimationState, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.animation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * What a state handler sees on one evaluation: the animatable, its controller and whether it is
 * moving. The handler picks the animation with setAnimation.
 */
public class AnimationState<T extends GeoAnimatable> {
    /**
     * Horizontal speed in blocks per tick above which an entity counts as moving.
     */
    public static final double MOVING_THRESHOLD = 0.015D;

    private final AnimationController<T> controller;
    private final boolean moving;
    private RawAnimation animation;

    public AnimationState(T animatable, AnimationController<T> controller) {
        this.controller = controller;
        this.moving = isMoving(animatable);
    }

    private static boolean isMoving(Object animatable) {
        if (!(animatable instanceof Entity entity)) {
            return false;
        }
        Vec3 movement = entity.m_20184_();
        double horizontalSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
        return horizontalSqr > MOVING_THRESHOLD * MOVING_THRESHOLD;
    }

    public AnimationController<T> getController() {
        return this.controller;
    }

    /**
     * True when the animatable is an Entity whose horizontal delta movement is above
     * MOVING_THRESHOLD.
     */
    public boolean isMoving() {
        return this.moving;
    }

    public void setAnimation(RawAnimation animation) {
        this.animation = animation;
    }

    /**
     * The animation set by the handler, or null.
     */
    public RawAnimation getAnimation() {
        return this.animation;
    }
}
