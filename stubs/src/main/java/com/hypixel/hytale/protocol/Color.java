// Stand-in for the game server: a colour in a packet.
package com.hypixel.hytale.protocol;

public record Color(byte red, byte green, byte blue) {
}
