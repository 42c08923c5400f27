/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
