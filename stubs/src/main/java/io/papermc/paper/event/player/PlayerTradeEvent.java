/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.MerchantRecipe;

/** A player trades with a villager; then the ingredients go and the result comes. */
public class PlayerTradeEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final MerchantRecipe trade;

    public PlayerTradeEvent(Player player, MerchantRecipe trade) {
        super(player);
        this.trade = trade;
    }

    public MerchantRecipe getTrade() { return trade; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
