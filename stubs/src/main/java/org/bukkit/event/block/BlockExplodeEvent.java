/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block (a bed, a respawn anchor) explodes; the blocks in blockList() are removed if not cancelled. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final BlockState exploded;
    private final List<Block> blocks;
    private final float yield;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public BlockExplodeEvent(Block what, BlockState exploded, List<Block> blocks, float yield) {
        super(what);
        this.exploded = exploded;
        this.blocks = blocks;
        this.yield = yield;
    }

    public BlockState getExplodedBlockState() { return exploded; }
    public List<Block> blockList() { return blocks; }
    public float getYield() { return yield; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
