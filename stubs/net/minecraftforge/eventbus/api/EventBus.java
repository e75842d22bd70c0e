// Stand-in for Forge's event bus implementation: calls every listener whose event type matches,
// HIGHEST priority first; a Consumer's event type is found with typetools, as Forge does.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public final class EventBus implements IEventBus {

    private record Listener(EventPriority priority, Class<?> type, Consumer<Event> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(final Consumer<T> consumer) {
        final Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class) {
            throw new IllegalArgumentException("Cannot find the event type of " + consumer);
        }
        addListener(EventPriority.NORMAL, false, (Class<T>) type, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(final EventPriority priority, final boolean receiveCancelled,
                                                           final Class<T> eventType, final Consumer<T> consumer) {
        // receiveCancelled is ignored, unlike Forge; there is no cancelling here.
        listeners.add(new Listener(priority, eventType, (Consumer<Event>) consumer));
    }

    /** A class: each of its static {@code @SubscribeEvent} methods becomes a listener for its parameter's type. */
    @Override
    public void register(final Object target) {
        // Accepts only a Class, using its static methods; Forge also takes an object and registers
        // its instance methods.
        for (final Method method : ((Class<?>) target).getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            method.setAccessible(true);
            addListener(EventPriority.NORMAL, false, method.getParameterTypes()[0].asSubclass(Event.class), event -> {
                try {
                    method.invoke(null, event);
                } catch (final InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (final IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    @Override
    public boolean post(final Event event) {
        final List<Listener> matching = new ArrayList<>();
        synchronized (this) {
            for (final Listener listener : listeners) {
                if (listener.type().isInstance(event)) {
                    matching.add(listener);
                }
            }
        }
        matching.sort(Comparator.comparing(Listener::priority));
        for (final Listener listener : matching) {
            listener.consumer().accept(event);
        }
        // Always false; Forge returns whether the event was cancelled.
        return false;
    }
}
