/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.block;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player finishes editing one side of a sign; the lines are written if not cancelled. */
public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final List<Component> lines;
    private final Side side;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public SignChangeEvent(Block block, Player player, List<Component> lines, Side side) {
        super(block);
        this.player = player;
        this.lines = lines;
        this.side = side;
    }

    public Player getPlayer() { return player; }
    public List<Component> lines() { return lines; }
    public Component line(int i) { return lines.get(i); }
    public void line(int i, Component c) { lines.set(i, c); }
    public Side getSide() { return side; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
