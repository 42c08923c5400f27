/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** A player hangs an entity on a block face; then it enters the world. */
public class HangingPlaceEvent extends HangingEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public HangingPlaceEvent(Hanging hanging, Player player) {
        super(hanging);
        this.player = player;
    }

    public Player getPlayer() { return player; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
