// Stand-in for the game server: which entities a system runs for.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ComponentType;

import java.util.Set;

public interface Query<E> {
    boolean test(Set<ComponentType<E, ?>> present);

    @SafeVarargs
    static <E> Query<E> and(ComponentType<E, ?>... types) { return new Archetype<>(Set.of(types)); }
}
