// Stand-in for Forge's Event, written from the mod's calls (not the host's code).
package net.minecraftforge.eventbus.api;

/**
 * Base class of everything posted on an event bus. A cancelled event is not passed to the
 * listeners after the one that cancelled it.
 */
public class Event {
    private boolean canceled;

    public Event() {
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
