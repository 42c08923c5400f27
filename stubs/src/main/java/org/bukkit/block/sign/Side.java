/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
