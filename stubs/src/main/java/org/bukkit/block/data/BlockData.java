/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.block.data;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;

/** Immutable in practice: a material and its sorted block states, written as {@code minecraft:id[k=v,...]}. */
public class BlockData {
    private final Material material;
    private final TreeMap<String, String> states;

    private BlockData(Material material, Map<String, String> states) {
        this.material = material;
        this.states = states == null ? new TreeMap<>() : new TreeMap<>(states);
    }

    public static BlockData of(Material m, Map<String, String> states) {
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Not a block: " + m);
        return new BlockData(m, states);
    }

    /** Parses {@code minecraft:id[key=value,...]}; throws IllegalArgumentException for unknown ids or bad syntax. */
    public static BlockData parse(String s) {
        if (s == null) throw new IllegalArgumentException("null block data");
        String t = s.trim();
        int b = t.indexOf('[');
        String id = b < 0 ? t : t.substring(0, b);
        Map<String, String> st = new TreeMap<>();
        if (b >= 0) {
            if (!t.endsWith("]")) throw new IllegalArgumentException("Bad block data: " + s);
            String body = t.substring(b + 1, t.length() - 1);
            for (String kv : body.isEmpty() ? new String[0] : body.split(",")) {
                int eq = kv.indexOf('=');
                if (eq <= 0) throw new IllegalArgumentException("Bad block state: " + kv);
                // State names and values are kept as given, lowercased and unchecked; the server
                // rejects a property or value the block does not have.
                st.put(kv.substring(0, eq).trim().toLowerCase(Locale.ROOT), kv.substring(eq + 1).trim().toLowerCase(Locale.ROOT));
            }
        }
        Material m = Material.matchMaterial(id);
        if (m == null || !m.isBlock()) throw new IllegalArgumentException("Unknown block: " + id);
        return new BlockData(m, st);
    }

    public Material getMaterial() { return material; }

    /**
     * Only the states passed in are printed, where the server lists every property of the block
     * with its default filled in.
     */
    public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!states.isEmpty()) {
            sb.append('[');
            states.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData d && d.material == material && d.states.equals(states);
    }

    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}
