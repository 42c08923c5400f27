/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final Block clicked;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Result useBlock;
    private Result useItem = Result.DEFAULT;

    /**
     * Unlike Bukkit's constructor, this one takes no item stack, so the event carries no held
     * item.
     */
    public PlayerInteractEvent(Player who, Action action, Block clicked, BlockFace face, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.clicked = clicked;
        this.face = face;
        this.hand = hand;
        this.useBlock = clicked == null ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public Block getClickedBlock() { return clicked; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public void setUseInteractedBlock(Result r) { useBlock = r; }
    public void setUseItemInHand(Result r) { useItem = r; }

    @Override public boolean isCancelled() { return useBlock == Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock);
        setUseItemInHand(cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
