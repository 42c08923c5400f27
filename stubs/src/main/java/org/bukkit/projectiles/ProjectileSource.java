/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.projectiles;

/** What can launch a projectile. */
public interface ProjectileSource {
}
