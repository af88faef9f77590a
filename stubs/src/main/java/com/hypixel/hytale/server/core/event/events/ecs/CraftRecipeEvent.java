// Stand-in for the game server: a player crafts a recipe; Pre comes before the craft and can cancel it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.asset.type.item.config.CraftingRecipe;

public class CraftRecipeEvent {
    private final CraftingRecipe craftedRecipe;

    public CraftRecipeEvent(CraftingRecipe craftedRecipe) { this.craftedRecipe = craftedRecipe; }

    public CraftingRecipe getCraftedRecipe() { return craftedRecipe; }

    public static class Pre extends CraftRecipeEvent {
        private boolean cancelled;

        public Pre(CraftingRecipe craftedRecipe) { super(craftedRecipe); }

        public boolean isCancelled() { return cancelled; }

        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }
}
