// Stand-in for GeckoLib's PlayState, written from the mod's calls (not the host's code).
package software.bernie.geckolib.core.object;

/**
 * What an animation state handler returns: keep playing the animation it set, or stop.
 */
public enum PlayState {
    CONTINUE,
    STOP
}
