// Stand-in for the game server: the packet that shows a particle system to a client.
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Position;

public record SpawnParticleSystem(String particleId, Position position, Direction direction, float scale, Color color, float duration) {
}
