// Stand-in for the game server: the entities a system is handed, addressed by index.
package com.hypixel.hytale.component;

import java.util.List;

public final class ArchetypeChunk<E> {
    private final Store<E> store;
    private final List<Ref<E>> refs;

    public ArchetypeChunk(Store<E> store, List<Ref<E>> refs) { this.store = store; this.refs = refs; }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<E, T> type) { return store.getComponent(refs.get(index), type); }
}
