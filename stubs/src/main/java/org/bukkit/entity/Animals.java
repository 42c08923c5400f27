/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** A breedable mob (cow, pig, sheep, ...). */
public class Animals extends LivingEntity implements Ageable {
    private int age;

    public Animals(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }

    @Override public int getAge() { return age; }
    @Override public void setAge(int a) { age = a; }
}
