/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

/** 36 slots; slot 0..8 the hotbar. */
public class PlayerInventory extends Inventory {
    private int held;

    public PlayerInventory(InventoryHolder holder) {
        super(36, holder, InventoryType.PLAYER);
    }


    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? new ItemStack(org.bukkit.Material.AIR, 0) : s;
    }

    public void setItemInMainHand(ItemStack s) { setItem(held, s); }
}
