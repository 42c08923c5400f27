/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit;

/** Holds no entity serialization here, so callers take their own fallback. */
public final class UnsafeValues {
}
