// Stand-in for the game server: a position in a packet.
package com.hypixel.hytale.protocol;

public record Position(double x, double y, double z) {
}
