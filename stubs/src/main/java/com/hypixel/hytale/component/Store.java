// Stand-in for the game server: the entities of one world, each a set of components.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store<E> {
    private final E externalData;
    private final Map<Ref<E>, Map<ComponentType<E, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(E externalData) { this.externalData = externalData; }

    public E getExternalData() { return externalData; }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<E> ref, ComponentType<E, T> type) {
        Map<ComponentType<E, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public Ref<E> addEntity() {
        Ref<E> ref = new Ref<>();
        entities.put(ref, new LinkedHashMap<>());
        return ref;
    }

    public <T> void putComponent(Ref<E> ref, ComponentType<E, T> type, T component) { entities.get(ref).put(type, component); }

    public void removeEntity(Ref<E> ref) { entities.remove(ref); }

    public boolean matches(Ref<E> ref, Query<E> query) {
        Map<ComponentType<E, ?>, Object> components = entities.get(ref);
        return components != null && query != null && query.test(components.keySet());
    }

    /** The entities the query matches, as one chunk. */
    public ArchetypeChunk<E> chunk(Query<E> query) {
        List<Ref<E>> refs = new ArrayList<>();
        for (Ref<E> ref : entities.keySet()) if (matches(ref, query)) refs.add(ref);
        return new ArchetypeChunk<>(this, refs);
    }
}
