// Stand-in for the game server: an item a recipe makes.
package com.hypixel.hytale.server.core.inventory;

public class MaterialQuantity {
    private final String itemId;

    public MaterialQuantity(String itemId) { this.itemId = itemId; }

    public String getItemId() { return itemId; }
}
