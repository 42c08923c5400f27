/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package io.papermc.paper.event.player;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** A player puts an item into, takes it out of, or rotates an item frame; fired before the change. */
public class PlayerItemFrameChangeEvent extends PlayerEvent implements Cancellable {
    public enum ItemFrameChangeAction { PLACE, REMOVE, ROTATE }

    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemFrame frame;
    private ItemStack itemStack;
    private final ItemFrameChangeAction action;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public PlayerItemFrameChangeEvent(Player player, ItemFrame frame, ItemStack itemStack, ItemFrameChangeAction action) {
        super(player);
        this.frame = frame;
        this.itemStack = itemStack;
        this.action = action;
    }

    public ItemFrame getItemFrame() { return frame; }
    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack s) { itemStack = s; }
    public ItemFrameChangeAction getAction() { return action; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
