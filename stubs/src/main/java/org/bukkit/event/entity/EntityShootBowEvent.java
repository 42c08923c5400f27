/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A bow or crossbow is fired; if not cancelled the ammunition is used up and the projectile flies. */
public class EntityShootBowEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final LivingEntity shooter;
    private final ItemStack bow;
    private final ItemStack consumable;
    private final Entity projectile;
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow, ItemStack consumable, Entity projectile) {
        this.shooter = shooter;
        this.bow = bow;
        this.consumable = consumable;
        this.projectile = projectile;
    }

    public LivingEntity getEntity() { return shooter; }
    public ItemStack getBow() { return bow; }
    public ItemStack getConsumable() { return consumable; }
    public Entity getProjectile() { return projectile; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
