// Stand-in for the game server: a connected player; what its client gets is printed as a line.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Messages and packets become text lines passed to the given consumer instead of going to a
 * network client, and the UUID is derived from the username.
 */
public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");
    private final String username;
    private final UUID uuid;
    private final Consumer<String> client;
    private final PacketHandler packetHandler = new PacketHandler();

    public PlayerRef(String username, Consumer<String> client) {
        this.username = username;
        this.uuid = UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8));
        this.client = client;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public void sendMessage(Message message) { client.accept("[" + username + "] " + message); }

    public PacketHandler getPacketHandler() { return packetHandler; }

    /** Host side: a line this player's client shows. */
    public void toClient(String line) { client.accept(line); }

    public final class PacketHandler {
        public void writeNoCache(Object packet) { client.accept("[" + username + " <- " + packet + "]"); }
    }
}
