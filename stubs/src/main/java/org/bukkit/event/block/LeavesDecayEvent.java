/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.HandlerList;

public class LeavesDecayEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public LeavesDecayEvent(Block block) {
        super(block);
    }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
