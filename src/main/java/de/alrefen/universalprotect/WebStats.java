/*
 * Collects dashboard data from resolved log entries and alert calls into bounded in-memory
 * buffers, and hands it out as one Batch per drain. observe classifies the entry with kindOf,
 * skips hidden players and actions it does not chart, builds a feed map with describe and marks
 * break/place chunks dirty on the sink. Under the lock it then bumps the global counts, the
 * per-UUID counts and the chunk heat cell, and queues the feed entry in the important or bulk
 * deque. drain copies and clears all pending state under the same lock, then sorts the events and
 * builds the aggregate map outside it; clear discards everything. Config and sink are volatile and
 * read once into locals, so each call works with one consistent setting even if configure runs
 * concurrently.
 */
package de.alrefen.universalprotect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * In-memory aggregator for the web dashboard.
 *
 * {@link #observe} filters entries down to charted gameplay kinds, maps them to a compact map
 * for the live event feed, marks touched map chunks dirty on the configured
 * {@link WebHost.ChunkSink}, and updates the per-player counts and the chunk heatmap.
 * {@link #drain} hands out everything accumulated since the last drain.
 *
 * All mutation of the pending state happens under a single lock.
 */
public final class WebStats {

    /** Cap on the live event-feed batch per drain; the newest entries are kept. */
    static final int MAX_EVENTS = 400;
    /** Cap on pending alert notifications. */
    static final int MAX_ALERTS = 50;
    // Bounded raw queues: important kinds keep more history than the high-volume ones
    // so a break/place burst can't evict a join or chat line from the feed.
    private static final int MAX_IMPORTANT = 300;
    /**
     * Per-queue caps: MAX_IMPORTANT plus MAX_BULK bound the feed entries held between drains.
     */
    private static final int MAX_BULK = 100;
    /**
     * Distinct UUIDs tracked per drain window; entries for a player beyond this still count
     * globally but get no per-player row.
     */
    private static final int MAX_PLAYERS = 300;
    /**
     * Distinct chunk cells per drain window; hits on cells beyond this are dropped from the
     * heatmap only.
     */
    private static final int MAX_HEAT = 600;
    /**
     * MAX_DATA bounds block, item and generic descriptions; MAX_TEXT bounds chat, command and sign
     * text.
     */
    private static final int MAX_DATA = 200;
    private static final int MAX_TEXT = 256;

    /** One drain's worth of dashboard data. */
    public record Batch(List<Map<String, Object>> events, List<Map<String, Object>> alerts, Map<String, Object> agg) {
        /**
         * agg is null exactly when no count was recorded, and every feed entry also bumps a count,
         * so an empty batch means nothing was observed and no alert queued.
         */
        public boolean isEmpty() { return events.isEmpty() && alerts.isEmpty() && agg == null; }
    }

    /** Per-player accumulator: count key -> count. */
    private static final class PlayerAgg {
        /**
         * Last non-empty name seen for this UUID; stays null if every entry lacked a name, which
         * drain emits as "".
         */
        String name;
        final Map<String, Long> counts = new HashMap<>();
    }

    /**
     * Guards important, bulk, alerts, counts, players and heat; every read or write of them goes
     * through it.
     */
    private final Object lock = new Object();
    /**
     * Resolves a UUID from a player name; may return null.
     */
    private final Function<String, String> uuidOf;
    private volatile WebHost.Config cfg;
    private volatile WebHost.ChunkSink sink;

    private final ArrayDeque<Map<String, Object>> important = new ArrayDeque<>();
    private final ArrayDeque<Map<String, Object>> bulk = new ArrayDeque<>();
    private final List<Map<String, Object>> alerts = new ArrayList<>();
    /**
     * Insertion-ordered, so buckets appear in the order first hit during the window, and drain
     * copies it into another LinkedHashMap to keep that order.
     */
    private final Map<String, Long> counts = new LinkedHashMap<>();
    private final Map<String, PlayerAgg> players = new HashMap<>();
    /**
     * Key is world, NUL, chunk X, NUL, chunk Z; value holds break, place and other hit counts.
     */
    private final Map<String, long[]> heat = new HashMap<>();

    public WebStats(Function<String, String> uuidOf, WebHost.Config cfg) {
        // A null resolver is replaced by one that always returns null, so observe can call it
        // unconditionally.
        this.uuidOf = uuidOf == null ? (n -> null) : uuidOf;
        this.cfg = cfg;
    }

    /**
     * Affects only later observe and alert calls; already pending data is kept.
     */
    public void configure(WebHost.Config cfg) { this.cfg = cfg; }

    public void setChunkSink(WebHost.ChunkSink sink) { this.sink = sink; }

    // -- classification ----------------------------------------------------------

    /** Maps a raw audit action to a dashboard kind, or null for things we don't chart. */
    static String kindOf(String action) {
        // Known actions map directly, e.g. "take" becomes "container"; anything else becomes
        // "item" if listed in Actions.ITEM_ALL or Actions.INVENTORY, otherwise null, which observe
        // treats as not charted.
        if (action == null) return null;
        return switch (action) {
            case "placed" -> "place";
            case "broke" -> "break";
            case "put", "take" -> "container";
            case "sign" -> "sign";
            case "use", "frame" -> "use";
            case "kill" -> "kill";
            case "spawn" -> "spawn";
            case "death" -> "death";
            case "chat" -> "chat";
            case "command" -> "command";
            case "join" -> "join";
            case "quit" -> "quit";
            case "teleport" -> "teleport";
            default ->
                    Actions.ITEM_ALL.contains(action) || Actions.INVENTORY.contains(action)
                            ? "item" : null;
        };
    }

    /** Which count bucket a kind contributes to (few buckets keep rows narrow). */
    static String countKey(String kind) {
        // Kinds not listed (sign, use, spawn, teleport) share the "other" bucket, e.g. "teleport"
        // counts under "other".
        return switch (kind) {
            case "join", "quit", "break", "place", "container", "kill",
                 "death", "chat", "command", "item" -> kind;
            default -> "other";
        };
    }

    /** Important kinds are kept preferentially in the bounded feed;
     *  break/place/item/use/spawn are bulk that gets dropped first. */
    private static boolean isImportant(String kind) {
        // Everything except the five bulk kinds is important, including join, quit, chat, command,
        // kill, death, sign, container and teleport.
        return !kind.equals("break") && !kind.equals("place") && !kind.equals("item")
                && !kind.equals("use") && !kind.equals("spawn");
    }

    private static String shorten(String s, int max) {
        if (s == null) return "";
        // Truncates by char count; null becomes an empty string so callers never store null.
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Renders a compact feed snippet for an entry. Personal content (chat/command text, signs)
     * is left empty unless {@code chat} is enabled.
     */
    static String describe(String action, String data, int amount, String kind, boolean chat) {
        // Null data is treated as empty, so every branch returns a non-null string.
        String d = data == null ? "" : data;
        return switch (kind) {
            case "break", "place" -> {
                String id = Actions.blockId(d);
                // Strips the namespace from the block id, e.g. "minecraft:stone" becomes "stone".
                if (id.startsWith("minecraft:")) id = id.substring("minecraft:".length());
                yield shorten(id, MAX_DATA);
            }
            case "container", "item" -> {
                String id = d.startsWith("minecraft:") ? d.substring("minecraft:".length()) : d;
                // Example: data "minecraft:diamond", amount 3, action "take" gives "diamond x3
                // (take)"; an amount of 1 or less adds no count suffix.
                String s = id + (amount > 1 ? " x" + amount : "");
                yield shorten(s + (action == null ? "" : " (" + action + ")"), MAX_DATA);
            }
            // With chat disabled these kinds still appear in the feed, only with an empty
            // description.
            case "chat", "command", "sign" -> chat ? shorten(d, MAX_TEXT) : "";
            case "join", "quit", "teleport" -> "";
            default -> shorten(d, MAX_DATA);
        };
    }

    // -- ingest ------------------------------------------------------------------

    /** Observes one resolved log entry. Cheap; safe to call for every event. */
    public void observe(LogEntry e) {
        // The whole body is wrapped so any RuntimeException drops this entry silently; steps
        // already done, such as marking a chunk dirty, are not undone.
        try {
        // Entries of type "audit" never reach the dashboard.
        if (e == null || "audit".equals(e.type())) return;
        String kind = kindOf(e.action());
        if (kind == null) return;
        WebHost.Config c = this.cfg;
        // With no config or the dashboard disabled nothing is recorded at all, counts included.
        if (c == null || !c.enabled()) return;
        String name = e.player() == null ? "" : e.player();
        // A hidden player's activity is never charted.
        if (!name.isEmpty() && c.hidden() != null && c.hidden().contains(lower(name))) return;
        // Fall back to resolving the UUID by name when the entry carries none.
        String uuid = e.uuid();
        // The resolver runs only when the entry has no UUID and does have a name; an empty name
        // leaves the UUID unset and the entry gets no per-player row.
        if ((uuid == null || uuid.isEmpty()) && !name.isEmpty()) uuid = uuidOf.apply(name);
        String ck = countKey(kind);
        // Personal free-text (chat, commands, signs) is left out of the feed unless enabled;
        // the counts below are never affected.
        boolean chat = c.chat();

        // ev stays null when the feed is off; counts and heat below are still updated.
        Map<String, Object> ev = null;
        if (c.feed()) {
            ev = new LinkedHashMap<>();
            ev.put("t", e.time());
            ev.put("k", kind);
            ev.put("p", name);
            ev.put("u", uuid == null ? "" : uuid);
            ev.put("w", e.world() == null ? "" : e.world());
            ev.put("x", e.x());
            ev.put("y", e.y());
            ev.put("z", e.z());
            ev.put("d", describe(e.action(), e.data(), e.amount(), kind, chat));
        }
        // Mark the chunk of a block change dirty for the map.
        WebHost.ChunkSink cs = this.sink;
        if (cs != null && c.map()
                && (kind.equals("break") || kind.equals("place"))
                && e.world() != null && !e.world().isEmpty()) {
            // Shifting by 4 gives the chunk coordinate and floors for negatives, e.g. x = 17 gives
            // chunk 1 and x = -1 gives chunk -1.
            cs.dirty(e.world(), e.x() >> 4, e.z() >> 4, true);
        }

        // All shared updates happen in one critical section so a concurrent drain sees either none
        // or all of this entry.
        synchronized (lock) {
            counts.merge(ck, 1L, Long::sum);
            if (uuid != null && !uuid.isEmpty()) {
                PlayerAgg pa = players.get(uuid);
                // A new player is only added while under the cap; an existing one keeps being
                // counted.
                if (pa == null && players.size() < MAX_PLAYERS) {
                    pa = new PlayerAgg();
                    players.put(uuid, pa);
                }
                if (pa != null) {
                    if (!name.isEmpty()) pa.name = name;
                    pa.counts.merge(ck, 1L, Long::sum);
                }
            }
            // Heat is recorded only when positions are enabled and the entry has a world.
            if (c.positions() && e.world() != null && !e.world().isEmpty() && heatKind(kind)) {
                // Example: world "w", x = 40, z = -5 gives key "w" NUL "2" NUL "-1", which drain
                // splits back apart.
                String hk = e.world() + '\0' + (e.x() >> 4) + '\0' + (e.z() >> 4);
                long[] cell = heat.get(hk);
                if (cell == null && heat.size() < MAX_HEAT) {
                    cell = new long[3];
                    heat.put(hk, cell);
                }
                if (cell != null) {
                    // Column 0 counts breaks, 1 places, 2 every other heat kind.
                    cell[kind.equals("break") ? 0 : kind.equals("place") ? 1 : 2]++;
                }
            }
            if (ev != null) {
                // Importance routing: important kinds go to their own ring so a bulk burst
                // (break/place/item/use/spawn) can only ever evict other bulk entries.
                ArrayDeque<Map<String, Object>> q = isImportant(kind) ? important : bulk;
                int cap = isImportant(kind) ? MAX_IMPORTANT : MAX_BULK;
                // When full, the oldest entry of the same queue is evicted before the new one is
                // added.
                if (q.size() >= cap) q.pollFirst();
                q.addLast(ev);
            }
        }
        } catch (RuntimeException ignored) {
            // Dashboard aggregation is best-effort.
        }
    }

    /**
     * join, quit, chat, command and teleport have no heat column and are excluded.
     */
    private static boolean heatKind(String kind) {
        return switch (kind) {
            case "break", "place", "container", "kill", "death", "use", "spawn", "item", "sign" -> true;
            default -> false;
        };
    }

    // -- alerts ------------------------------------------------------------------

    /** Queues a dashboard notification. */
    public void alert(long time, int level, String rule, String label, String summary,
                      String player, String world, int x, int y, int z) {
        WebHost.Config c = this.cfg;
        // Alerts are dropped entirely while the dashboard is disabled.
        if (c == null || !c.enabled()) return;
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("t", time);
        // Clamps the level into 1..3, e.g. 7 becomes 3 and 0 becomes 1.
        a.put("lvl", Math.max(1, Math.min(3, level)));
        a.put("rule", shorten(rule, 40));
        a.put("label", shorten(label, 80));
        a.put("summary", shorten(summary, 300));
        a.put("p", player == null ? "" : player);
        a.put("w", world == null ? "" : world);
        a.put("x", x);
        a.put("y", y);
        a.put("z", z);
        synchronized (lock) {
            // Full list drops its oldest alert, keeping the newest MAX_ALERTS.
            if (alerts.size() >= MAX_ALERTS) alerts.remove(0);
            alerts.add(a);
        }
    }

    // -- drain -------------------------------------------------------------------

    /** Takes everything accumulated since the last drain and resets the pending state. */
    public Batch drain(long now) {
        List<Map<String, Object>> evs;
        List<Map<String, Object>> als;
        Map<String, Long> cn;
        Map<String, PlayerAgg> pl;
        Map<String, long[]> ht;
        // Copies and clears under the lock so observe is blocked only briefly; sorting and map
        // building below run on the private copies.
        synchronized (lock) {
            evs = new ArrayList<>(important.size() + bulk.size());
            evs.addAll(important);
            evs.addAll(bulk);
            important.clear();
            bulk.clear();
            als = new ArrayList<>(alerts);
            alerts.clear();
            cn = new LinkedHashMap<>(counts);
            counts.clear();
            pl = new HashMap<>(players);
            players.clear();
            ht = new HashMap<>(heat);
            heat.clear();
        }
        // Restore time order (important and bulk are separate queues) and keep the newest MAX_EVENTS.
        evs.sort((a, b) -> Long.compare((Long) a.get("t"), (Long) b.get("t")));
        if (evs.size() > MAX_EVENTS) evs = new ArrayList<>(evs.subList(evs.size() - MAX_EVENTS, evs.size()));

        Map<String, Object> agg = null;
        // Player rows and heat cells are emitted only together with counts; since every player or
        // heat update also bumps a count, none are lost by this check.
        if (!cn.isEmpty()) {
            agg = new LinkedHashMap<>();
            agg.put("t", now);
            agg.put("c", cn);

            List<Map<String, Object>> pls = new ArrayList<>();
            for (Map.Entry<String, PlayerAgg> en : pl.entrySet()) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("u", en.getKey());
                p.put("n", en.getValue().name == null ? "" : en.getValue().name);
                // The per-player counts map is handed out as is; players.clear() removed its
                // PlayerAgg, so later observe calls create a new one and never touch this map
                // again.
                p.put("c", en.getValue().counts);
                pls.add(p);
            }
            agg.put("players", pls);

            List<Map<String, Object>> cells = new ArrayList<>();
            for (Map.Entry<String, long[]> en : ht.entrySet()) {
                String[] k = en.getKey().split("\0");
                // Keys that do not split into exactly three parts, such as a world name containing
                // NUL, are skipped.
                if (k.length != 3) continue;
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("w", k[0]);
                // Chunk coordinates were written as decimal ints by observe, so parsing them back
                // cannot fail for keys built there.
                h.put("cx", Integer.parseInt(k[1]));
                h.put("cz", Integer.parseInt(k[2]));
                h.put("b", en.getValue()[0]);
                h.put("p", en.getValue()[1]);
                h.put("o", en.getValue()[2]);
                cells.add(h);
            }
            agg.put("heat", cells);
        }
        return new Batch(evs, als, agg);
    }

    /**
     * Discards all pending data without building a batch; config and sink are untouched.
     */
    public void clear() {
        synchronized (lock) {
            important.clear();
            bulk.clear();
            alerts.clear();
            counts.clear();
            players.clear();
            heat.clear();
        }
    }

    /** Locale-independent lowercase for the hidden-player match. */
    static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
