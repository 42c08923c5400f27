/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** The dropped item is already in the world. */
public class PlayerDropItemEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Item drop;

    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
        this.drop = drop;
    }

    public Item getItemDrop() { return drop; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
