/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player finishes editing one side of a sign; then the lines are written. */
public class SignChangeEvent extends BlockEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final List<Component> lines;

    public SignChangeEvent(Block block, Player player, List<Component> lines) {
        super(block);
        this.player = player;
        this.lines = lines;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int i) { return lines.get(i); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
