// Stand-in for the game server: "run after the others"; the host runs systems in registration order.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<E> implements Dependency<E> {
    public static <E> Set<Dependency<E>> lastSet() { return Set.of(new RootDependency<>()); }
}
