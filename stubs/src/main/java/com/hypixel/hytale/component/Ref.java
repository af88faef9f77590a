// Stand-in for the game server: a handle to one entity of a Store.
package com.hypixel.hytale.component;

public final class Ref<E> {
}
