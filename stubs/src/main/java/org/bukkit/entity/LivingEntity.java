/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

public class LivingEntity extends Entity implements ProjectileSource {
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private final EntityEquipment equipment = new EntityEquipment();
    private double health = 20;
    private Player killer;

    public LivingEntity(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }

    public double getHealth() { return health; }

    public void setHealth(double h) {
        if (h < 0 || h > maxHealth.getValue()) throw new IllegalArgumentException("Health out of range: " + h);
        health = h;
    }

    /**
     * Every other attribute gives null here, while the server also holds others, such as movement
     * speed, for most mobs.
     */
    public AttributeInstance getAttribute(Attribute a) { return a == Attribute.MAX_HEALTH ? maxHealth : null; }
    public EntityEquipment getEquipment() { return equipment; }
    public Player getKiller() { return killer; }
    public void setKiller(Player p) { killer = p; }
}
