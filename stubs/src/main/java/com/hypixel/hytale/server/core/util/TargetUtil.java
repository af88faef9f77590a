// Stand-in for the game server: the block a player looks at, as the host was told with "look".
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class TargetUtil {
    private static final Map<Ref<EntityStore>, Vector3i> LOOKING = new ConcurrentHashMap<>();

    private TargetUtil() { }

    /** Host side: null looks at no block. */
    public static void setTargetBlock(Ref<EntityStore> ref, Vector3i block) {
        if (block == null) LOOKING.remove(ref); else LOOKING.put(ref, block);
    }

    /** Null when none is set or its centre is farther than maxDistance from the player. */
    public static Vector3i getTargetBlock(Ref<EntityStore> ref, double maxDistance, Store<EntityStore> store) {
        Vector3i block = LOOKING.get(ref);
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (block == null || t == null) return null;
        Vector3d p = t.getPosition();
        return p.distance(block.x + 0.5, block.y + 0.5, block.z + 0.5) > maxDistance ? null : new Vector3i(block);
    }
}
