/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Fired with the new block already in the world. */
public class BlockPlaceEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replaced, Player player) {
        super(placed);
        this.replaced = replaced;
        this.player = player;
    }

    public Player getPlayer() { return player; }
    public Block getBlockPlaced() { return block; }
    public BlockState getBlockReplacedState() { return replaced; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
