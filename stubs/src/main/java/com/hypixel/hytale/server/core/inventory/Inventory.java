// Stand-in for the game server: a player's inventory, one container for backpack, storage and hotbar.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;

public class Inventory {
    private final CombinedItemContainer combined = new CombinedItemContainer((short) 36);

    public CombinedItemContainer getCombinedBackpackStorageHotbar() { return combined; }
}
