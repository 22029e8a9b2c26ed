// Stand-in for GeckoLib's AnimationController, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * One named animation channel. The stand-in plays nothing: process() asks the state handler
 * which animation should run and remembers the answer and the transition length.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final AnimationStateHandler<T> stateHandler;
    private int transitionLength;
    private RawAnimation currentRawAnimation;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Sets the blend length in ticks used when the animation changes.
     */
    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public int getTransitionLength() {
        return this.transitionLength;
    }

    /**
     * Builds a fresh AnimationState, calls the state handler and remembers the result. On STOP,
     * or when the handler set no animation, the current animation becomes null.
     */
    public PlayState process() {
        AnimationState<T> state = new AnimationState<>(this.animatable, this);
        PlayState playState = this.stateHandler.handle(state);
        this.currentRawAnimation = playState == PlayState.CONTINUE ? state.getAnimation() : null;
        return playState;
    }

    /**
     * The animation chosen by the last process() call; null before the first call, after STOP,
     * or when none was set. Does not call the handler.
     */
    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
