/*
 * Lists WorldGuard regions through reflection only, so the class loads without WorldGuard present.
 * installed checks for the plugin; regions walks WorldGuard's instance, platform and region
 * container to every loaded region manager, and turns each cuboid or polygon region into a map of
 * world, id, kind, min and max block corners and priority. Any reflective failure is thrown to the
 * caller, and the output stops at max entries.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

/**
 * Region snapshot over WorldGuard's API via reflection, so no compile-time
 * WorldGuard dependency is needed.
 */
final class WorldGuardBridge {
    private WorldGuardBridge() {}

    static boolean installed() {
        return Bukkit.getPluginManager().getPlugin("WorldGuard") != null;
    }

    /**
     * The method is resolved on the named API type rather than the object's runtime class, so it
     * can be invoked on any implementation of that type.
     */
    private static Object call(Object target, String type, String method) throws Exception {
        return Class.forName(type).getMethod(method).invoke(target);
    }

    /**
     * All cuboid/poly regions across every loaded world, capped at {@code max}.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> regions(int max) throws Exception {
        // getInstance is static, hence the null invoke target.
        Object wg = Class.forName("com.sk89q.worldguard.WorldGuard").getMethod("getInstance").invoke(null);
        Object platform = call(wg, "com.sk89q.worldguard.WorldGuard", "getPlatform");
        Object container = call(platform, "com.sk89q.worldguard.internal.platform.WorldGuardPlatform", "getRegionContainer");
        Collection<Object> managers = (Collection<Object>) call(container, "com.sk89q.worldguard.protection.regions.RegionContainer", "getLoaded");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object manager : managers) {
            String world = (String) call(manager, "com.sk89q.worldguard.protection.managers.RegionManager", "getName");
            Map<String, Object> regions = (Map<String, Object>) call(manager, "com.sk89q.worldguard.protection.managers.RegionManager", "getRegions");
            for (Object region : regions.values()) {
                // Checked before each region, so the list never exceeds max; with max of 0 or less
                // it returns empty.
                if (out.size() >= max) return out;
                String rc = "com.sk89q.worldguard.protection.regions.ProtectedRegion";
                String type = String.valueOf(call(region, rc, "getType"));
                String kind;
                // Type is compared by its string form; only CUBOID and POLYGON regions are kept.
                if (type.equals("CUBOID")) kind = "cuboid";
                else if (type.equals("POLYGON")) kind = "poly";
                else continue; // other region types are skipped
                // For polygons these corners give the bounding box, not the polygon outline.
                Object lo = call(region, rc, "getMinimumPoint");
                Object hi = call(region, rc, "getMaximumPoint");
                String bv = "com.sk89q.worldedit.math.BlockVector3";
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("w", world);
                m.put("n", (String) call(region, rc, "getId"));
                m.put("k", kind);
                m.put("x1", ((Number) call(lo, bv, "getBlockX")).intValue());
                m.put("y1", ((Number) call(lo, bv, "getBlockY")).intValue());
                m.put("z1", ((Number) call(lo, bv, "getBlockZ")).intValue());
                m.put("x2", ((Number) call(hi, bv, "getBlockX")).intValue());
                m.put("y2", ((Number) call(hi, bv, "getBlockY")).intValue());
                m.put("z2", ((Number) call(hi, bv, "getBlockZ")).intValue());
                // Priority is read as a Number and narrowed to int.
                m.put("p", ((Number) call(region, rc, "getPriority")).intValue());
                out.add(m);
            }
        }
        return out;
    }
}
