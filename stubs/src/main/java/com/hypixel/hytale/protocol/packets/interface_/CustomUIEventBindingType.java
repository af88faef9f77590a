// Stand-in for the game server: what a page element reports to the server.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating, ValueChanged
}
