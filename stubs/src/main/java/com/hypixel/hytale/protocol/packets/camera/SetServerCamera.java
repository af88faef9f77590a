// Stand-in for the game server: the packet that switches a client's camera view.
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.ClientCameraView;

public record SetServerCamera(ClientCameraView view, boolean locked, Object settings) {
}
