// Stand-in for Forge's MinecraftForge, written from the mod's calls (not the host's code).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /**
     * The game-wide (FORGE) bus. It is an EventBus; ModLoader.load clears it.
     */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
