/*
 * Describes a log lookup as immutable values collected through the nested Builder and turned into
 * the internal Query by toQuery. The category enums map public actions to the action strings
 * stored in the database; the builder collects those strings into one ordered set and toQuery
 * falls back to caller-supplied defaults when that set is empty. build copies every builder list,
 * so later builder calls do not change options that were already built. Materials and entity types
 * are reduced to lower-case names and merged into one include and one exclude list.
 */
package de.alrefen.universalprotect.api;

import de.alrefen.universalprotect.ParamUtils;
import de.alrefen.universalprotect.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;

/**
 * Lookup options with a builder. Actions are passed as action-category enum constants.
 *
 * <pre>
 *   LookupOptions lo = LookupOptions.builder()
 *       .user("ExamplePlayer").time(3600).blockActions(List.of(BlockAction.BREAK)).build();
 * </pre>
 */
public final class LookupOptions {

    /**
     * Each constant pairs a number exposed through getId with the stored action string in db; only
     * db reaches the query. Numbers overlap between categories, e.g. BlockAction.BREAK and
     * ContainerAction.REMOVE are both 0.
     */
    public enum BlockAction {
        BREAK(0, "broke"), PLACE(1, "placed"), INTERACTION(2, "use");
        final int id; final String db;
        BlockAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    public enum EntityAction {
        KILL(3, "kill"), SPAWN(13, "spawn");
        final int id; final String db;
        EntityAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    public enum ContainerAction {
        REMOVE(0, "take"), ADD(1, "put");
        final int id; final String db;
        ContainerAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    public enum SessionAction {
        LOGOUT(0, "quit"), LOGIN(1, "join");
        final int id; final String db;
        SessionAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    public enum ItemAction {
        DROP(2, "drop"), PICKUP(3, "pickup"), REMOVE_ENDER(4, "ender_remove"), ADD_ENDER(5, "ender_add"),
        THROW(6, "throw"), SHOOT(7, "shoot"), BREAK(8, "tool_break"), DESTROY(9, "destroy"),
        CREATE(10, "create"), SELL(11, "sell"), BUY(12, "buy");
        final int id; final String db;
        ItemAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    public enum InventoryAction {
        REMOVE(0, "inv_remove"), ADD(1, "inv_add");
        final int id; final String db;
        InventoryAction(int id, String db) { this.id = id; this.db = db; }
        public int getId() { return id; }
    }

    private final List<String> users;
    private final List<String> excludeUsers;
    private final int timeSeconds;
    private final Location location;
    private final int radius;
    private final World world;
    private final int limitOffset;
    private final int limitCount;
    private final List<Material> includeMaterials;
    private final List<Material> excludeMaterials;
    private final List<EntityType> includeEntities;
    private final List<EntityType> excludeEntities;
    private final Set<String> actions;
    private final List<String> startsWithAny;
    private final List<String> startsWithNone;

    private LookupOptions(Builder b) {
        // List.copyOf throws NullPointerException on null elements, so a list passed to the
        // builder containing null fails here at build time.
        this.users = List.copyOf(b.users);
        this.excludeUsers = List.copyOf(b.excludeUsers);
        this.timeSeconds = b.time;
        this.location = b.location;
        this.radius = b.radius;
        this.world = b.world;
        this.limitOffset = b.limitOffset;
        this.limitCount = b.limitCount;
        this.includeMaterials = List.copyOf(b.includeMaterials);
        this.excludeMaterials = List.copyOf(b.excludeMaterials);
        this.includeEntities = List.copyOf(b.includeEntities);
        this.excludeEntities = List.copyOf(b.excludeEntities);
        // The LinkedHashSet copy keeps insertion order and drops duplicates before wrapping it
        // read-only.
        this.actions = Collections.unmodifiableSet(new LinkedHashSet<>(b.actions));
        this.startsWithAny = List.copyOf(b.startsWithAny);
        this.startsWithNone = List.copyOf(b.startsWithNone);
    }

    public static Builder builder() { return new Builder(); }

    /** Time span in seconds. */
    public int getTime() { return timeSeconds; }
    public Location getLocation() { return location; }
    public int getRadius() { return radius; }
    public List<String> getUsers() { return users; }

    /** Translates to the internal {@link Query}; {@code defaultActions} are used when no actions were set. */
    public Query toQuery(Set<String> defaultActions) {
        Query q = new Query();
        q.users = new ArrayList<>(users);
        q.excludeUsers = new ArrayList<>(excludeUsers);
        // Example: timeSeconds 3600 sets since to now minus 3,600,000 ms; 0 or a negative value
        // leaves since unset. The 1000L keeps the multiplication in long.
        if (timeSeconds > 0) q.since = System.currentTimeMillis() - timeSeconds * 1000L;
        List<String> worlds = new ArrayList<>();
        // An explicit world takes precedence; the location's world is only used when none was set.
        if (world != null) worlds.add(world.getName());
        if (location != null) {
            if (location.getWorld() != null && worlds.isEmpty()) worlds.add(location.getWorld().getName());
            q.x = location.getBlockX(); q.y = location.getBlockY(); q.z = location.getBlockZ();
            // Clamping to at least 0 also covers a location set only through the constructor path,
            // where radius would still be the builder's -1.
            q.radius = Math.max(0, radius);
        }
        q.worlds = worlds;
        // With no actions chosen the defaults are copied; rawAction is the comma-joined set, e.g.
        // BREAK and PLACE give "broke,placed".
        q.actions = actions.isEmpty() ? new LinkedHashSet<>(defaultActions) : new LinkedHashSet<>(actions);
        q.rawAction = String.join(",", q.actions);
        List<String> inc = new ArrayList<>(); List<String> exc = new ArrayList<>();
        // Enum names are lower-cased, so IRON_DOOR becomes "iron_door"; materials and entities end
        // up in the same list.
        for (Material m : includeMaterials) inc.add(m.name().toLowerCase(Locale.ROOT));
        for (EntityType e : includeEntities) inc.add(e.name().toLowerCase(Locale.ROOT));
        for (Material m : excludeMaterials) exc.add(m.name().toLowerCase(Locale.ROOT));
        for (EntityType e : excludeEntities) exc.add(e.name().toLowerCase(Locale.ROOT));
        q.include = inc; q.exclude = exc;
        // Text prefix filters are passed through unchanged as include and exclude lists.
        q.filterInclude = new ArrayList<>(startsWithAny);
        q.filterExclude = new ArrayList<>(startsWithNone);
        return q;
    }

    public int limitOffset() { return limitOffset; }
    public int limitCount() { return limitCount; }

    // ---- args helpers ----

    public static List<String> users(String csv) { return ParamUtils.split(csv); }

    // ---- Builder ----

    public static final class Builder {
        private final List<String> users = new ArrayList<>();
        private final List<String> excludeUsers = new ArrayList<>();
        /**
         * A radius of -1 marks that no radius has been given yet.
         */
        private int time; private Location location; private int radius = -1;
        private World world; private int limitOffset; private int limitCount;
        private final List<Material> includeMaterials = new ArrayList<>();
        private final List<Material> excludeMaterials = new ArrayList<>();
        private final List<EntityType> includeEntities = new ArrayList<>();
        private final List<EntityType> excludeEntities = new ArrayList<>();
        private final Set<String> actions = new LinkedHashSet<>();
        private final List<String> startsWithAny = new ArrayList<>();
        private final List<String> startsWithNone = new ArrayList<>();

        private Builder() {}

        public Builder user(String user) { if (user != null) users.add(user); return this; }
        public Builder users(List<String> list) { if (list != null) users.addAll(list); return this; }
        public Builder excludeUsers(List<String> list) { if (list != null) excludeUsers.addAll(list); return this; }
        /** Time span in seconds. */
        public Builder time(int seconds) { this.time = seconds; return this; }
        /**
         * Keeps an earlier radius: radius(l, 5) followed by location(l2) searches l2 with radius
         * 5; only an unset radius becomes 0.
         */
        public Builder location(Location l) { this.location = l; if (radius < 0) radius = 0; return this; }
        public Builder radius(Location l, int radius) { this.location = l; this.radius = Math.max(0, radius); return this; }
        public Builder world(World w) { this.world = w; return this; }
        /**
         * Negative offset or count is clamped to 0.
         */
        public Builder limit(int offset, int count) { this.limitOffset = Math.max(0, offset); this.limitCount = Math.max(0, count); return this; }

        public Builder includeMaterials(List<Material> l) { if (l != null) includeMaterials.addAll(l); return this; }
        public Builder excludeMaterials(List<Material> l) { if (l != null) excludeMaterials.addAll(l); return this; }
        public Builder includeEntities(List<EntityType> l) { if (l != null) includeEntities.addAll(l); return this; }
        public Builder excludeEntities(List<EntityType> l) { if (l != null) excludeEntities.addAll(l); return this; }

        public Builder blockActions(List<BlockAction> l) {
            // Adding the stored strings to the shared set means repeated or overlapping action
            // calls are merged rather than duplicated.
            if (l != null) for (BlockAction a : l) actions.add(a.db); return this;
        }
        public Builder entityActions(List<EntityAction> l) {
            if (l != null) for (EntityAction a : l) actions.add(a.db); return this;
        }
        public Builder containerActions(List<ContainerAction> l) {
            if (l != null) for (ContainerAction a : l) actions.add(a.db); return this;
        }
        public Builder itemActions(List<ItemAction> l) {
            if (l != null) for (ItemAction a : l) actions.add(a.db); return this;
        }
        public Builder inventoryActions(List<InventoryAction> l) {
            if (l != null) for (InventoryAction a : l) actions.add(a.db); return this;
        }
        public Builder sessionActions(List<SessionAction> l) {
            if (l != null) for (SessionAction a : l) actions.add(a.db); return this;
        }

        public Builder textStartsWithAny(List<String> l) { if (l != null) startsWithAny.addAll(l); return this; }
        public Builder textStartsWithNone(List<String> l) { if (l != null) startsWithNone.addAll(l); return this; }

        /**
         * Each build takes a fresh copy, so one builder can produce several independent options
         * objects.
         */
        public LookupOptions build() { return new LookupOptions(this); }
    }
}
