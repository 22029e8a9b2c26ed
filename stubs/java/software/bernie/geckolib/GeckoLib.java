// Stand-in for GeckoLib's GeckoLib, written from the mod's calls (not the host's code).
package software.bernie.geckolib;

/**
 * Entry point the mod calls once while it is constructed. The stand-in needs no setup.
 */
public final class GeckoLib {
    private GeckoLib() {
    }

    public static void initialize() {
    }
}
