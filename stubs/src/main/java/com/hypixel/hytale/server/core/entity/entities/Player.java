// Stand-in for the game server: the player component, with its open page and its inventory.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");
    private final PageManager pageManager;
    private final Inventory inventory = new Inventory();

    public Player(PlayerRef playerRef) { this.pageManager = new PageManager(playerRef); }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PageManager getPageManager() { return pageManager; }

    public Inventory getInventory() { return inventory; }

    /** Puts the stack into the first empty slot; with none free it is lost. */
    public static void giveItem(ItemStack stack, Ref<EntityStore> ref, Store<EntityStore> store) {
        Player player = store.getComponent(ref, TYPE);
        if (player != null) player.inventory.getCombinedBackpackStorageHotbar().add(stack);
    }
}
