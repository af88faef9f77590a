// Stand-in for the game server: an ordering constraint of a system.
package com.hypixel.hytale.component.dependency;

public interface Dependency<E> {
}
