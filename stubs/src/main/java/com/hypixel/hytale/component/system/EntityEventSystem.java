// Stand-in for the game server: a system that handles one event class for the entity it happens to.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;

import java.util.Set;

public abstract class EntityEventSystem<E, V> implements QuerySystem<E> {
    private final Class<V> eventType;

    protected EntityEventSystem(Class<V> eventType) { this.eventType = eventType; }

    public Set<Dependency<E>> getDependencies() { return Set.of(); }

    public abstract void handle(int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> buffer, V event);

    /** Host side: hands the event on when it is of this system's class; true when it was. */
    public boolean dispatch(int index, ArchetypeChunk<E> chunk, Store<E> store, Object event) {
        if (!eventType.isInstance(event)) return false;
        handle(index, chunk, store, new CommandBuffer<>(), eventType.cast(event));
        return true;
    }
}
