// Stand-in for GeckoLib's AnimatableManager, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

/**
 * The controllers of one animatable instance, in registration order. They are collected from
 * the animatable's registerControllers when the manager is made.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(this));
    }

    /**
     * Controllers by name, in the order they were added.
     */
    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(this.controllers);
    }

    @SuppressWarnings("unchecked")
    private void addController(AnimationController<?> controller) {
        if (this.controllers.containsKey(controller.getName())) {
            throw new IllegalArgumentException("Duplicate animation controller name: " + controller.getName());
        }
        this.controllers.put(controller.getName(), (AnimationController<T>) controller);
    }

    /**
     * Handed to GeoAnimatable.registerControllers.
     */
    public static final class ControllerRegistrar {
        private final AnimatableManager<?> manager;

        private ControllerRegistrar(AnimatableManager<?> manager) {
            this.manager = manager;
        }

        /**
         * Adds the controllers; a name already in use throws IllegalArgumentException.
         */
        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) {
                this.manager.addController(controller);
            }
            return this;
        }
    }
}
