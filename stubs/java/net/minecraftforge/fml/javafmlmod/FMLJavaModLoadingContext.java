// Stand-in for Forge's FMLJavaModLoadingContext, written from the mod's calls (not the host's code).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private FMLJavaModLoadingContext() {
    }

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * The own event bus of the mod being loaded. Only during mod loading.
     */
    public IEventBus getModEventBus() {
        String modId = ModLoader.activeModId();
        if (modId == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return ModLoader.modEventBus(modId);
    }
}
