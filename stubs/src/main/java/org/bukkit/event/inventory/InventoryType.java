/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, BARREL, FURNACE, HOPPER, DISPENSER, DROPPER, SHULKER_BOX, BREWING, ENDER_CHEST, PLAYER, CRAFTING, MERCHANT
}
