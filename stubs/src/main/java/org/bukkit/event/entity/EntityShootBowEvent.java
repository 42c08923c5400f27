/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A bow or crossbow is fired; then the ammunition is used up and the projectile flies. */
public class EntityShootBowEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity shooter;
    private final ItemStack consumable;

    public EntityShootBowEvent(LivingEntity shooter, ItemStack consumable) {
        this.shooter = shooter;
        this.consumable = consumable;
    }

    public LivingEntity getEntity() { return shooter; }
    public ItemStack getConsumable() { return consumable; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
