// Stand-in for Forge's IEventBus, written from the mod's calls (not the host's code).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A Class subscribes its public static @SubscribeEvent methods; any other object subscribes its
     * public instance @SubscribeEvent methods. Registering the same target twice does nothing.
     */
    void register(Object target);

    /**
     * Adds a listener whose event type is read from the consumer's generic type (a lambda or a
     * method reference such as this::onEvent).
     */
    <T extends Event> void addListener(Consumer<T> listener);

    /**
     * Adds a listener for the given event type (and its subclasses).
     */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /**
     * Calls every listener whose event type is assignable from the event's class, in registration
     * order. A listener's exception propagates. Returns true when the event ended up cancelled.
     */
    boolean post(Event event);
}
