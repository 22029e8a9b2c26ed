// Stand-in for GeckoLib's GeckoLib, written from the mod's calls (not the host's code).
package software.bernie.geckolib;

/**
 * Entry point the mod calls once while it is constructed. The stand-in needs no setup, so
 * initialize only records that it ran.
 */
public final class GeckoLib {
    public static final String MOD_ID = "geckolib";

    private static boolean initialized;

    private GeckoLib() {
    }

    public static void initialize() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
