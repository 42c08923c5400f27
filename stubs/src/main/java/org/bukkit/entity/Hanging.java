/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An entity hanging on a block face (item frames). */
public class Hanging extends Entity {
    public Hanging(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }
}
