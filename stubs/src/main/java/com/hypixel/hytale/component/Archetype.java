// Stand-in for the game server: a set of component types; an entity matches when it holds them all.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public final class Archetype<E> implements Query<E> {
    private final Set<ComponentType<E, ?>> types;

    public Archetype(Set<ComponentType<E, ?>> types) { this.types = types; }

    /** Matches every entity. */
    public static <E> Archetype<E> empty() { return new Archetype<>(Set.of()); }

    @Override public boolean test(Set<ComponentType<E, ?>> present) { return present.containsAll(types); }
}
