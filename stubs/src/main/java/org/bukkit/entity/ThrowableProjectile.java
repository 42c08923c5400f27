/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A thrown item (snowball, egg, ender pearl). */
public class ThrowableProjectile extends Projectile {
    private final ItemStack item;

    public ThrowableProjectile(EntityType type, Location location, UUID uuid, ItemStack item) {
        super(type, location, uuid);
        this.item = item.clone();
    }

    public ItemStack getItem() { return item.clone(); }
}
