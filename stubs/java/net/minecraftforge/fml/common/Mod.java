// Stand-in for Forge's @Mod, written from the mod's calls (not the host's code).
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Marks the mod's main class; ModLoader constructs it for the mod id in mods.toml.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /**
     * The mod id.
     */
    String value();

    /**
     * ModLoader registers the annotated class (its static @SubscribeEvent methods) on the named
     * bus, only when the running dist is listed in value.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        /**
         * Empty means every mod listed in the same mods.toml.
         */
        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /**
             * MinecraftForge.EVENT_BUS.
             */
            FORGE,
            /**
             * The mod's own event bus.
             */
            MOD
        }
    }
}
