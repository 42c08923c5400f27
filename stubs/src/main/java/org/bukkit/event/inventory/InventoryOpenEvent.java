/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;

/** A player opens an inventory (the top one of the view). */
public class InventoryOpenEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public InventoryOpenEvent(HumanEntity player, Inventory inventory) {
        super(player, inventory);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
