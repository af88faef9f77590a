// Stand-in for the game server: the deferred-change buffer handed to systems (the plug-in never calls it).
package com.hypixel.hytale.component;

public final class CommandBuffer<E> {
}
