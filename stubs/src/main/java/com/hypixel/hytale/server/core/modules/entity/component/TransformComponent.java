// Stand-in for the game server: where an entity stands and which way it faces.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class TransformComponent {
    private static final ComponentType<EntityStore, TransformComponent> TYPE = new ComponentType<>("TransformComponent");

    /** Yaw in degrees. */
    public record Rotation(float yaw) { }

    private final Vector3d position;
    private Rotation rotation;

    public TransformComponent(Vector3d position, Rotation rotation) { this.position = position; this.rotation = rotation; }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() { return TYPE; }

    public Vector3d getPosition() { return position; }

    public Rotation getRotation() { return rotation; }

    public void setRotation(Rotation rotation) { this.rotation = rotation; }
}
