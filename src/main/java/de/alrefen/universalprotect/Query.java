/*
 * Holds a lookup's filters, location scope and paging as public mutable fields. from() turns the
 * canonical-key map produced by ParamUtils.parseArgs (t, r, p, lines, u, a, i, e, f, tags) into a
 * query, and takes the centre position from the sender when the sender is a player. at() builds a
 * fixed inspect query for one block. copy() and the withPage variants make shallow copies for
 * paging, so list and set fields are shared between copies.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** A parsed CoreProtect style query (filters, source, scope and paging). */
public final class Query {
    public String type;
    public List<String> users = List.of();
    public List<String> excludeUsers = List.of();
    /**
     * Unlike the other collections this has no default and stays null until from() or at() sets
     * it.
     */
    public Set<String> actions;
    public String rawAction;
    /**
     * since stays 0 when t: is missing or invalid, and until is never set by from() or at().
     */
    public long since;
    public long until;
    public int radius = -1; // <0 = unlimited, 0 = exact only
    public List<String> worlds = List.of();
    /**
     * These are block coordinates of the centre point, and they stay 0 for non-player senders.
     */
    public int x, y, z;
    public int page = 1;
    public int lines = 15;
    public List<String> include = List.of();
    public List<String> exclude = List.of();
    public List<String> filterInclude = List.of();
    public List<String> filterExclude = List.of();
    public Set<String> tags = Set.of();

    public boolean hasTag(String t) {
        return tags.contains(t);
    }

    /**
     * Collection fields are copied by reference, so replace them on the copy rather than modifying
     * them.
     */
    public Query copy() {
        Query q = new Query();
        q.type = type;
        q.users = users;
        q.excludeUsers = excludeUsers;
        q.actions = actions;
        q.rawAction = rawAction;
        q.since = since;
        q.until = until;
        q.radius = radius;
        q.worlds = worlds;
        q.x = x;
        q.y = y;
        q.z = z;
        q.page = page;
        q.lines = lines;
        q.include = include;
        q.exclude = exclude;
        q.filterInclude = filterInclude;
        q.filterExclude = filterExclude;
        q.tags = tags;
        return q;
    }

    /**
     * The original query is left untouched.
     */
    public Query withPage(int p) {
        Query q = copy();
        q.page = p;
        return q;
    }

    public Query withPage(int p, int l) {
        Query q = copy();
        q.page = p;
        q.lines = l;
        return q;
    }

    /**
     * Builds a query from parsed parameters; the radius falls back to the given
     * default, and a numeric radius only applies if the sender is a player.
     */
    public static Query from(CommandSender sender, Map<String, String> params, String defaultRadius, String type, int defaultLines, int maxLines) {
        Query q = new Query();
        q.type = type;
        if (params.containsKey("t")) {
            // For example, "t:2h" gives 7,200,000, so since becomes the current time minus two
            // hours. A result of -1 leaves since at 0.
            long d = ParamUtils.parseTime(params.get("t"));
            if (d >= 0) {
                q.since = System.currentTimeMillis() - d;
            }
        }
        // Only a player has a location, so a console sender ignores a numeric radius and keeps
        // coordinates 0.
        Location l = sender instanceof Player p ? p.getLocation() : null;
        // An explicit r: overrides defaultRadius. If both are null, radius stays -1 and no world
        // is added.
        String radStr = params.getOrDefault("r", defaultRadius);
        List<String> worlds = new ArrayList<>();
        if (radStr != null) {
            // For example, "#world,#nether" adds two names, each replaced by the loaded world's
            // exact name if one exists and otherwise kept as typed. "#global", in any case, adds
            // no world.
            if (radStr.startsWith("#")) {
                if (!radStr.equalsIgnoreCase("#global")) {
                    for (String s : radStr.split(",")) {
                        String w = s.replace("#", "").trim();
                        if (!w.isEmpty()) {
                            World bw = Bukkit.getWorld(w);
                            worlds.add(bw != null ? bw.getName() : w);
                        }
                    }
                }
            } else if (l != null) {
                try {
                    // A numeric radius also restricts the query to the player's current world. A
                    // non-numeric value such as "abc" leaves radius -1 and adds no world.
                    q.radius = Integer.parseInt(radStr.trim());
                    worlds.add(l.getWorld().getName());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        q.worlds = worlds;
        if (l != null) {
            q.x = l.getBlockX();
            q.y = l.getBlockY();
            q.z = l.getBlockZ();
        }
        try {
            if (params.containsKey("p")) {
                // A page below 1 becomes 1, and a non-number also falls back to 1.
                q.page = Math.max(1, Integer.parseInt(params.get("p").trim()));
            }
        } catch (NumberFormatException ignored) {
            q.page = 1;
        }
        q.lines = defaultLines;
        try {
            if (params.containsKey("lines")) {
                q.lines = Integer.parseInt(params.get("lines").trim());
            }
        } catch (NumberFormatException ignored) {
            q.lines = defaultLines;
        }
        // For example, with maxLines 100, "lines:500" becomes 100 and "lines:0" becomes 1.
        q.lines = Math.max(1, Math.min(maxLines, q.lines));
        q.users = ParamUtils.split(params.get("u"));
        q.rawAction = params.get("a");
        q.actions = Actions.expandAll(q.rawAction);
        q.include = ParamUtils.split(params.get("i"));
        q.exclude = ParamUtils.split(params.get("e"));
        List<String> fi = new ArrayList<>();
        List<String> fe = new ArrayList<>();
        // For example, "f:stone,-dirt" gives filterInclude [stone] and filterExclude [dirt]. A
        // lone "-" is treated as an include.
        for (String f : ParamUtils.split(params.get("f"))) {
            if (f.startsWith("-") && f.length() > 1) {
                fe.add(f.substring(1));
            } else {
                fi.add(f);
            }
        }
        q.filterInclude = fi;
        q.filterExclude = fe;
        // A LinkedHashSet keeps the tags in order and drops duplicates. parseArgs stores tags as
        // "#name," pieces, with "--fast" already turned into "#fast", so the '#' is stripped here
        // and empty pieces are skipped.
        Set<String> tags = new LinkedHashSet<>();
        String raw = params.get("tags");
        if (raw != null) {
            for (String t : raw.split(",")) {
                if (t.startsWith("#") && t.length() > 1) {
                    tags.add(t.substring(1));
                }
            }
        }
        q.tags = tags;
        return q;
    }

    /** Builds an inspect query scoped to a single block. */
    public static Query at(Block b, int lines) {
        // Radius 0 limits the query to the exact block. It sets no user, time or paging filter, so
        // page stays 1.
        Query q = new Query();
        q.actions = Actions.expand("inspect");
        q.rawAction = "inspect";
        q.worlds = List.of(b.getWorld().getName());
        q.x = b.getX();
        q.y = b.getY();
        q.z = b.getZ();
        q.radius = 0;
        q.lines = lines;
        return q;
    }
}
