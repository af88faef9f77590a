// Stand-in for the game server: the key under which a Store keeps one kind of component.
package com.hypixel.hytale.component;

public final class ComponentType<E, T> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
