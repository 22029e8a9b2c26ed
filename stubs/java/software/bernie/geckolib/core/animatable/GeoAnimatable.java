// Stand-in for GeckoLib's GeoAnimatable, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

/**
 * Anything GeckoLib can animate.
 */
public interface GeoAnimatable {
    /**
     * Called once per animation manager, the first time the manager is asked for (not from the
     * animatable's constructor), so the animatable can add its controllers.
     */
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();
}
