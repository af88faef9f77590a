// Stand-in for the game server: the permissions granted to each player.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    /** True when the player was granted that permission or "*". */
    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> perms = granted.get(uuid);
        return perms != null && (perms.contains(permission) || perms.contains("*"));
    }

    public void grant(UUID uuid, String permission) { granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission); }

    public void revoke(UUID uuid, String permission) { Set<String> perms = granted.get(uuid); if (perms != null) perms.remove(permission); }
}
