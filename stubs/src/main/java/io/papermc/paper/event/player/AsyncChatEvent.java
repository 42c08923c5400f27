/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A chat message, fired off the main thread; then it is broadcast. */
public class AsyncChatEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Component message;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public Component message() { return message; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
