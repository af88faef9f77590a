// Stand-in for the game server: a system the host runs for the entities its query matches.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface QuerySystem<E> {
    Query<E> getQuery();
}
