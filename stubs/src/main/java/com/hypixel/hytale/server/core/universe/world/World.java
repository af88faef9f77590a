// Stand-in for the game server: a world and the players in it.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class World {
    private final String name;
    private final List<PlayerRef> playerRefs = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public List<PlayerRef> getPlayerRefs() { return playerRefs; }
}
