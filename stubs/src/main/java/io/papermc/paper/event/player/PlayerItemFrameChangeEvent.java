/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package io.papermc.paper.event.player;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A player puts an item into, takes it out of, or rotates an item frame; fired before the change. */
public class PlayerItemFrameChangeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemFrame frame;

    public PlayerItemFrameChangeEvent(Player player, ItemFrame frame) {
        super(player);
        this.frame = frame;
    }

    public ItemFrame getItemFrame() { return frame; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
