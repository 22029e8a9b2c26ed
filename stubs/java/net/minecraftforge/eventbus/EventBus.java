// Stand-in for Forge's event bus implementation (plain reflection), not the host's code.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Listeners are kept in one list in registration order.
 */
public class EventBus implements IEventBus {
    /**
     * eventType null means the type could not be resolved: the consumer is then called for every
     * event and a ClassCastException from it is taken as "not my event".
     */
    private record Listener(Class<?> eventType, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    private final Set<Object> registeredTargets = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public synchronized void register(Object target) {
        if (target == null) {
            throw new NullPointerException("target");
        }
        if (!registeredTargets.add(target)) {
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        Method[] methods = type.getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName).thenComparing(Method::toGenericString));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            if (isClass && !isStatic) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must be static, because register() was called with a class");
            }
            if (!isClass && isStatic) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must not be static, because register() was called with an instance");
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must take exactly one Event parameter");
            }
            try {
                method.setAccessible(true);
            } catch (RuntimeException ignored) {
                // Public methods of public classes are callable without it.
            }
            Object receiver = isStatic ? null : target;
            listeners.add(new Listener(params[0], event -> invoke(method, receiver, event)));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> eventType;
        try {
            eventType = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        } catch (RuntimeException e) {
            eventType = null;
        }
        if (eventType == null || eventType == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(eventType)) {
            eventType = null;
        }
        add(eventType, listener);
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        add(eventType, listener);
    }

    @SuppressWarnings("unchecked")
    private synchronized void add(Class<?> eventType, Consumer<?> listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(new Listener(eventType, (Consumer<Event>) listener));
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        // Listeners run only in registration order, and posting stops at the first cancellation;
        // Forge's event bus orders listeners by EventPriority and still calls listeners that
        // receive cancelled events.
        for (Listener listener : snapshot) {
            if (event.isCanceled()) {
                break;
            }
            if (listener.eventType() == null) {
                try {
                    listener.handler().accept(event);
                } catch (ClassCastException ignored) {
                    // Unresolved listener type and the event was not its type.
                }
            } else if (listener.eventType().isInstance(event)) {
                listener.handler().accept(event);
            }
        }
        return event.isCanceled();
    }

    /**
     * Drops every listener and registered target, as at a fresh game start.
     */
    public synchronized void clearListeners() {
        listeners.clear();
        registeredTargets.clear();
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call listener " + method, e);
        }
    }
}
