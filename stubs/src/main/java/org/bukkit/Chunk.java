/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

public record Chunk(World world, int x, int z) {
}
