/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

/** Fire destroys a block; the igniting block may be null. */
public class BlockBurnEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public BlockBurnEvent(Block block) {
        super(block);
    }


    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
