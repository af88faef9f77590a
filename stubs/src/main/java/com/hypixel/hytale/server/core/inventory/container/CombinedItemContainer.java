// Stand-in for the game server: a row of item slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public class CombinedItemContainer {
    private final ItemStack[] slots;

    public CombinedItemContainer(short capacity) { this.slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public ItemStack getItemStack(short slot) { return slots[slot]; }

    /** Takes quantity from that slot; the slot empties at 0. */
    public void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack stack = slots[slot];
        if (stack == null || quantity > stack.getQuantity()) throw new IllegalStateException("slot " + slot + " holds less than " + quantity);
        int left = stack.getQuantity() - quantity;
        slots[slot] = left > 0 ? new ItemStack(stack.getItemId(), left) : null;
    }

    /** Puts the stack into the first empty slot; false when none is free. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) if (slots[i] == null) { slots[i] = stack; return true; }
        return false;
    }
}
