// Stand-in for the game server: a player breaks a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

public class BreakBlockEvent {
    private final Vector3i targetBlock;
    private boolean cancelled;

    public BreakBlockEvent(Vector3i targetBlock) { this.targetBlock = targetBlock; }

    public Vector3i getTargetBlock() { return targetBlock; }

    public boolean isCancelled() { return cancelled; }
}
