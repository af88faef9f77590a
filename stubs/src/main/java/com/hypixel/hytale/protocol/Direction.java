// Stand-in for the game server: a rotation in a packet.
package com.hypixel.hytale.protocol;

public record Direction(float yaw, float pitch, float roll) {
}
