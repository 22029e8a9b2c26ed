// Stand-in for Forge's ModLoadingContext, written from the mod's calls (not the host's code).
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Answers for the mod that ModLoader is currently constructing.
 */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /**
     * Registers a config of the active mod, file modid-type.toml. Only during mod loading.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModLoader.addConfig(new ModConfig(type, spec, requireActiveMod()));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModLoader.addConfig(new ModConfig(type, spec, requireActiveMod(), fileName));
    }

    private static String requireActiveMod() {
        String modId = ModLoader.activeModId();
        if (modId == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return modId;
    }
}
