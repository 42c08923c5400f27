/*
 * Turns block clicks by players in the plugin's inspecting set into database lookups instead of
 * normal interaction. On quit the player is removed from both the inspecting set and the alert
 * set, so neither set keeps players who have left.
 */
package de.alrefen.universalprotect;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Handles inspection-mode block clicks and cleans up inspecting/alert players on quit. */
public final class InspectorListener implements Listener {

    private final UniversalProtect plugin;

    public InspectorListener(UniversalProtect plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInspect(PlayerInteractEvent e) {
        Player p = e.getPlayer();
        if (!plugin.getInspectingPlayers().contains(p.getUniqueId())) return;
        // The interact event can fire once per hand, so only the main hand is handled to avoid two
        // lookups for one click.
        if (e.getHand() != EquipmentSlot.HAND) return;
        Action a = e.getAction();
        if (a != Action.LEFT_CLICK_BLOCK && a != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = e.getClickedBlock();
        if (clicked == null) return;

        // While inspecting, every block interaction is consumed.
        e.setCancelled(true);
        e.setUseInteractedBlock(Event.Result.DENY);
        e.setUseItemInHand(Event.Result.DENY);
        if (!p.hasPermission("universalprotect.use")) {
            Msg.err(p, "You don't have permission.");
            return;
        }

        // Right-clicks inspect the block adjacent to the clicked face.
        Block target = clicked;
        // For example, right-clicking the top face of a block inspects the block above it.
        if (a == Action.RIGHT_CLICK_BLOCK) {
            target = clicked.getRelative(e.getBlockFace());
        }
        // The lookup covers the target block with the configured default number of lines.
        plugin.db().lookup(p, Query.at(target, plugin.settings().defaultLines()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.getInspectingPlayers().remove(e.getPlayer().getUniqueId());
        plugin.getAlertPlayers().remove(e.getPlayer().getUniqueId());
    }
}
