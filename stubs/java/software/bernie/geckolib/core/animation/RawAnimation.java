// Stand-in for GeckoLib's RawAnimation, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of animation stages, each an animation name and how it loops. Built with
 * begin() and the then... methods, which add a stage and return this.
 */
public final class RawAnimation {
    public enum LoopType {
        LOOP,
        PLAY_ONCE,
        HOLD_ON_LAST_FRAME
    }

    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    private RawAnimation then(String animationName, LoopType loopType) {
        this.stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return Collections.unmodifiableList(this.stages);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof RawAnimation raw && this.stages.equals(raw.stages);
    }

    @Override
    public int hashCode() {
        return this.stages.hashCode();
    }

    @Override
    public String toString() {
        return "RawAnimation" + this.stages;
    }
}
