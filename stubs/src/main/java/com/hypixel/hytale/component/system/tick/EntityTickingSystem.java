// Stand-in for the game server: a system the host ticks once per matching entity each world tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.QuerySystem;

public abstract class EntityTickingSystem<E> implements QuerySystem<E> {
    public abstract void tick(float dt, int index, ArchetypeChunk<E> chunk, Store<E> store, CommandBuffer<E> buffer);
}
