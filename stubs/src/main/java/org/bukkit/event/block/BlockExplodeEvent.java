/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

/** A block (a bed, a respawn anchor) explodes; the blocks in blockList() are removed after it. */
public class BlockExplodeEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Block> blocks;

    public BlockExplodeEvent(Block what, List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    public List<Block> blockList() { return blocks; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
