// Stand-in for the game server: the camera views a client can be switched to.
package com.hypixel.hytale.protocol;

public enum ClientCameraView {
    ThirdPerson, Custom
}
