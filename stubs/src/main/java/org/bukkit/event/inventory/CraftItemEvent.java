/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Recipe;

/** A player takes the result of a recipe out of a crafting grid. */
public class CraftItemEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final HumanEntity who;
    private final Recipe recipe;

    public CraftItemEvent(HumanEntity who, Recipe recipe) {
        this.who = who;
        this.recipe = recipe;
    }

    public HumanEntity getWhoClicked() { return who; }
    public Recipe getRecipe() { return recipe; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
