/* Stand-in for Forge: not Forge's code, only what this mod calls. See README. */
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Calls its listeners in the order they were added. */
public final class EventBus<T> {
    private static final List<EventBus<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public EventBus() {
        ALL.add(this);
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    public T post(T event) {
        listeners.forEach(listener -> listener.accept(event));
        return event;
    }

    /** A new game start: no bus keeps the listeners of an earlier one. */
    public static void clearAll() {
        ALL.forEach(bus -> bus.listeners.clear());
    }
}
