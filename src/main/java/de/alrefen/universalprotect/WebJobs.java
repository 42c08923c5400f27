/*
 * Dispatches dashboard requests by their type string to handlers that read filters from a parsed
 * JSON map, clamp them to fixed ranges, query WebDb and return nested LinkedHashMaps ready to be
 * written as JSON. Chat sending and rb_-prefixed rollback jobs are handled first, before the
 * database is checked. Every other job needs a database and its own configuration switch. Lookups
 * build a Query plus an extra SQL predicate and its bind list, joined by and(); the two insight
 * jobs share one aggregation over db.scan, and the profile walks paged selects. When the
 * configuration hides chat, a text guard predicate and action filtering keep chat, command and
 * sign rows out of every result.
 */
package de.alrefen.universalprotect;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Dashboard jobs: game chat, rollback dispatch, lookup, the per-player and
 * per-region investigations, database info and maintenance. Each job validates
 * its input, runs the query synchronously and returns a JSON-friendly result.
 */
public final class WebJobs {

    /** Largest number of rows a single player/region investigation reads. */
    private static final int SCAN_LIMIT = 50_000;

    /**
     * Thrown when a job is denied for a permission reason (switched off in the
     * configuration) or given input it cannot work with. Its message is shown
     * to the user rather than masked as a server error.
     */
    public static final class JobException extends Exception {
        private static final long serialVersionUID = 1L;

        /** Creates an exception carrying a user-presentable message. */
        public JobException(String message) {
            super(message);
        }
    }

    /** Free-text actions that may carry typed words; hidden unless the configuration allows chat. */
    private static final Set<String> TEXT_ACTIONS = Set.of("chat", "command", "sign");

    /**
     * Milliseconds in one day, typed long so that an int day count times DAY is computed in long
     * arithmetic: 90 * DAY is 7,776,000,000, which is past the int range.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Source of the configuration, database, chat broadcast and the info and audit logs used by
     * every job.
     */
    private final WebHost host;
    /**
     * Built once per dispatcher in the constructor and reused for every rb_ job, so any state it
     * keeps lives as long as this object.
     */
    private final WebRollback rollback;

    /** Creates the job dispatcher for a host. */
    public WebJobs(WebHost host) {
        this.host = host;
        this.rollback = new WebRollback(host);
    }

    /** The rollback controller. */
    public WebRollback rollback() {
        return rollback;
    }

    /**
     * Runs the requested job and returns its result as map data.
     *
     * @param type the job type from the dashboard
     * @param params the job parameters
     * @return the JSON-ready result
     * @throws JobException for switched-off features, unknown jobs or bad input
     * @throws Exception for unexpected database errors
     */
    public Map<String, Object> run(String type, Map<String, Object> params) throws Exception {
        // The configuration is read again on every call, so a changed switch applies to the next
        // job without rebuilding the dispatcher.
        WebHost.Config c = host.config();
        // Chat sending and rollback jobs are dispatched before the database check, so they still
        // reach their handlers when no log database is available.
        if ("chat_send".equals(type)) {
            return chatSend(c, params);
        }
        if (type.startsWith("rb_")) {
            return rollback.run(type, c, params);
        }
        WebDb db = host.db();
        if (db == null) {
            throw new JobException("The server's log database is not available.");
        }
        // Each case checks its own configuration switch before calling the handler. All four
        // lookup-style jobs share the single lookup switch.
        switch (type) {
            case "lookup":
                if (!c.lookup()) {
                    throw new JobException("Lookups are switched off in the server's configuration.");
                }
                return lookup(db, c, params);
            case "player_insight":
                if (!c.lookup()) {
                    throw new JobException("Lookups are switched off in the server's configuration.");
                }
                return playerInsight(db, c, params);
            case "player_profile":
                if (!c.lookup()) {
                    throw new JobException("Lookups are switched off in the server's configuration.");
                }
                return playerProfile(db, c, params);
            case "region_insight":
                if (!c.lookup()) {
                    throw new JobException("Lookups are switched off in the server's configuration.");
                }
                return regionInsight(db, c, params);
            case "db_info":
                if (!c.dbInfo()) {
                    throw new JobException("Database information is switched off in the server's configuration.");
                }
                return dbInfo(db, c);
            case "db_maintenance":
                if (!c.dbMaintenance()) {
                    throw new JobException("Database maintenance is switched off in the server's configuration.");
                }
                return maintenance(db, params);
            default:
                throw new JobException("Unknown request type.");
        }
    }

    // ---- game chat from the dashboard ---------------------------------------

    private static final Object CHAT_LOCK = new Object();
    /**
     * Send times of accepted dashboard messages, oldest first. The queue is static and guarded by
     * CHAT_LOCK, so one rate limit covers every WebJobs instance in the process.
     */
    private static final ArrayDeque<Long> CHAT_TIMES = new ArrayDeque<>();
    /**
     * Upper bound on the cleaned message, counted in code points, not in UTF-16 chars.
     */
    private static final int CHAT_MAX = 256;

    /**
     * Drops the colour prefix and control, format, private-use and unassigned
     * characters, folds whitespace runs into single spaces and caps the length.
     */
    static String chatClean(String in, int max) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        boolean space = false;
        // n counts code points actually appended, including the single spaces, so the output never
        // holds more than max code points even when the input holds many dropped characters.
        for (int i = 0, n = 0; i < in.length() && n < max; ) {
            int cp = in.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            if (cp == '\t' || cp == '\n' || cp == '\r'
                    || type == Character.SPACE_SEPARATOR || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) {
                // Whitespace is only remembered, not written, and only once something has been
                // appended. Leading whitespace is therefore dropped and a run of any length
                // becomes one space: "  hi \n\tthere " gives "hi there".
                space = sb.length() > 0;
                continue;
            }
            // § starts colour codes
            if (cp == 0xA7 || type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.SURROGATE || type == Character.PRIVATE_USE
                    || type == Character.UNASSIGNED) continue;
            // The pending space is written just before the next kept character, so trailing
            // whitespace never reaches the builder; if the space itself reaches max, the character
            // after it is left out.
            if (space) { sb.append(' '); space = false; n++; if (n >= max) break; }
            sb.appendCodePoint(cp);
            n++;
        }
        // The final strip removes any whitespace character that the separator test above did not
        // treat as a space.
        return sb.toString().strip();
    }

    /** Names the dashboard broadcasts under: whitelisted to what is safe in chat. */
    static String chatName(String in) {
        StringBuilder sb = new StringBuilder();
        if (in != null) {
            // Keeps only ASCII letters, digits, underscore, dot and hyphen, up to 32 of them:
            // "§cAdmin Bob!" becomes "cAdminBob".
            for (int i = 0; i < in.length() && sb.length() < 32; i++) {
                char ch = in.charAt(i);
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                        || ch == '_' || ch == '.' || ch == '-') sb.append(ch);
            }
        }
        // A name with nothing left after filtering falls back to the fixed sender name
        // "dashboard".
        return sb.length() == 0 ? "dashboard" : sb.toString();
    }

    /**
     * Broadcasts a chat message from the dashboard, rate-limited across all
     * senders, and records it in the audit log.
     */
    private Map<String, Object> chatSend(WebHost.Config c, Map<String, Object> p) throws JobException {
        if (!c.chatSend()) {
            throw new JobException("Writing to the game chat from the dashboard is switched off in the server's "
                    + "configuration (web.remote.chat-send).");
        }
        // The text is cleaned before the empty check, so a message made only of whitespace or
        // stripped characters is rejected as empty.
        String text = chatClean(WebJson.str(p, "text", ""), CHAT_MAX);
        if (text.isEmpty()) throw new JobException("The message is empty.");
        String from = chatName(WebJson.str(p, "from", ""));
        long now = System.currentTimeMillis();
        synchronized (CHAT_LOCK) {
            while (!CHAT_TIMES.isEmpty() && now - CHAT_TIMES.peekFirst() > 60_000L) CHAT_TIMES.pollFirst();
            // Rejects a send when 15 messages were accepted in the last minute, or when the newest
            // one is under 400 ms old. A rejected attempt is not recorded, so retrying does not
            // extend the wait.
            if (CHAT_TIMES.size() >= 15 || (!CHAT_TIMES.isEmpty() && now - CHAT_TIMES.peekLast() < 400L))
                throw new JobException("Too many messages. Wait a moment and try again.");
            // The time is recorded while the lock is held, so two concurrent senders cannot both
            // pass the check on the same free slot.
            CHAT_TIMES.addLast(now);
        }
        // Broadcast and audit happen outside the lock, so a slow broadcast does not hold up other
        // senders' rate checks.
        host.chatBroadcast(from, text);
        host.audit("dashboard chat", from + ": " + text);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("sent", true);
        return out;
    }

    // ---- input helpers -------------------------------------------------------

    private static String trimTo(String s, int max) {
        // Treats null as empty, strips surrounding whitespace, then cuts to max UTF-16 chars.
        if (s == null) {
            return "";
        }
        s = s.strip();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /**
     * Keeps the first count entries that are non-empty after trimming; blank entries do not use up
     * a slot. Later entries are still trimmed but discarded.
     */
    private static List<String> cleanList(List<String> in, int count, int len) {
        List<String> out = new ArrayList<>();
        for (String s : in) {
            String t = trimTo(s, len);
            if (!t.isEmpty() && out.size() < count) {
                out.add(t);
            }
        }
        return out;
    }

    /** Maps the dashboard's action categories to storage codes. */
    static Set<String> actionsFor(String kinds) {
        Set<String> out = new LinkedHashSet<>();
        if (kinds == null || kinds.isBlank()) {
            return out;
        }
        // Comma-separated, case-insensitive category names. Unknown names are skipped and repeated
        // ones collapse in the set: "break, Place,foo,break" gives [broke, placed].
        for (String raw : kinds.split(",")) {
            switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "break" -> out.add("broke");
                case "place" -> out.add("placed");
                case "container" -> out.addAll(Actions.CONTAINER);
                // The item category widens to every item code and every inventory code.
                case "item" -> {
                    out.addAll(Actions.ITEM_ALL);
                    out.addAll(Actions.INVENTORY);
                }
                case "kill" -> out.add("kill");
                case "death" -> out.add("death");
                case "spawn" -> out.add("spawn");
                case "chat" -> out.add("chat");
                case "command" -> out.add("command");
                case "sign" -> out.add("sign");
                // The use category also covers the frame code.
                case "use" -> { out.add("use"); out.add("frame"); }
                case "join" -> out.add("join");
                case "quit" -> out.add("quit");
                case "teleport" -> out.add("teleport");
                default -> { }
            }
        }
        return out;
    }

    /** A guard keeping free-text actions out of a query unless chat is visible. */
    private static String textGuard(WebHost.Config c) {
        // Returns null when chat is visible, which and() treats as no predicate at all.
        return c.chat() ? null : "action NOT IN ('chat','command','sign')";
    }

    /**
     * Joins two SQL predicates with AND, treating null or empty as absent. Both null gives null,
     * so the caller can pass the result on as no extra filter.
     */
    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return a + " AND " + b;
    }

    // ---- row serialisation ----------------------------------------------------

    private static Map<String, Object> rowOf(LogRow r, boolean text) {
        // kind is null for actions that the dashboard's categories do not cover.
        String kind = WebStats.kindOf(r.action());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("t", r.time());
        // Rows are written with one-letter keys. An uncategorised row shows its raw action string
        // as its kind.
        m.put("k", kind == null ? String.valueOf(r.action()) : kind);
        m.put("p", r.player() == null ? "" : r.player());
        m.put("u", r.uuid() == null ? "" : r.uuid());
        m.put("w", r.world() == null ? "" : r.world());
        m.put("x", r.x());
        m.put("y", r.y());
        m.put("z", r.z());
        // Unknown kinds are described as "other" with the text flag forced off. Known kinds get
        // the caller's flag, which is the chat visibility setting.
        m.put("d", kind == null ? WebStats.describe(r.action(), r.data(), r.amount(), "other", false)
                : WebStats.describe(r.action(), r.data(), r.amount(), kind, text));
        return m;
    }

    // ---- the lookup job -------------------------------------------------------

    /** An x/z bounding box predicate with its bind arguments. */
    private static final class BoxSql {
        /**
         * SQL fragment with four placeholders, matched in order by args.
         */
        String sql;
        final List<Object> args = new ArrayList<>();
    }

    /** Builds a {@code x BETWEEN ...} box predicate from the request, or null. */
    private static BoxSql boxOf(Map<String, Object> box) throws JobException {
        if (box == null) {
            return null;
        }
        // A missing corner coordinate defaults to 0.
        int x1 = WebJson.integer(box, "x1", 0);
        int x2 = WebJson.integer(box, "x2", 0);
        int z1 = WebJson.integer(box, "z1", 0);
        int z2 = WebJson.integer(box, "z2", 0);
        BoxSql b = new BoxSql();
        b.sql = "x BETWEEN ? AND ? AND z BETWEEN ? AND ?";
        // Min and max put the corners in order, so the dashboard may send them either way round:
        // x1=100, x2=-20 binds as x BETWEEN -20 AND 100. BETWEEN makes both edges inclusive.
        b.args.add(Math.min(x1, x2));
        b.args.add(Math.max(x1, x2));
        b.args.add(Math.min(z1, z2));
        b.args.add(Math.max(z1, z2));
        return b;
    }

    /** Returns one page of log rows matching the filters, with the total count. */
    private Map<String, Object> lookup(WebDb db, WebHost.Config c, Map<String, Object> p) throws Exception {
        Query q = new Query();
        // At most 10 player names of up to 40 chars each.
        q.users = cleanList(WebJson.strings(p, "users"), 10, 40);
        String acts = WebJson.str(p, "actions", "");
        if (!acts.isBlank()) {
            Set<String> a = actionsFor(acts);
            // A non-blank actions filter whose names all map to nothing becomes a single
            // placeholder code that no category produces, so it is not mistaken for "no action
            // filter".
            q.actions = a.isEmpty() ? Set.of("__none__") : a;
            // Hidden text actions are removed from an explicit filter. If nothing is left, the
            // placeholder code is used again. Without an explicit filter, the text guard below
            // does the same work.
            if (!c.chat()) { // silently exclude the free-text actions the viewer may not see
                Set<String> filtered = new LinkedHashSet<>(q.actions);
                filtered.removeAll(TEXT_ACTIONS);
                q.actions = filtered.isEmpty() ? Set.of("__none__") : filtered;
            }
        }
        // Negative times clamp to 0.
        q.since = Math.max(0, WebJson.lng(p, "since", 0));
        q.until = Math.max(0, WebJson.lng(p, "until", 0));
        String world = trimTo(WebJson.str(p, "world", ""), 64);
        if (!world.isEmpty()) {
            q.worlds = List.of(world);
        }
        q.include = cleanList(WebJson.strings(p, "include"), 10, 64);
        q.exclude = cleanList(WebJson.strings(p, "exclude"), 10, 64);
        // Page size is clamped to 1..100 (default 25) and the page number to 1..100,000.
        int lines = Math.max(1, Math.min(100, WebJson.integer(p, "lines", 25)));
        int page = Math.max(1, Math.min(100_000, WebJson.integer(p, "page", 1)));
        // Computed in long so that page times lines cannot overflow int.
        long offset = (long) (page - 1) * lines;
        // Offsets up to 200,000 are allowed. With 100 lines, page 2001 (offset 200,000) passes and
        // page 2002 (offset 200,100) is rejected.
        if (offset > 200_000) {
            throw new JobException("This page is too far down. Narrow the search with a time range or filters instead.");
        }

        BoxSql box = boxOf(WebJson.obj(p, "box"));
        // The text guard and the box are joined into one extra predicate. Its bind arguments are
        // only the box's, because the guard has no placeholders.
        String extra = and(textGuard(c), box == null ? null : box.sql);
        List<Object> args = box == null ? List.of() : box.args;

        // Counting first lets the row query be skipped entirely when nothing matches.
        long total = db.count(q, extra, args);
        List<LogRow> rows =
                total == 0 ? List.of() : db.select(q, lines, offset, extra, args);
        List<Map<String, Object>> out = new ArrayList<>(rows.size());
        for (LogRow r : rows) {
            out.add(rowOf(r, c.chat()));
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("rows", out);
        res.put("total", total);
        res.put("page", page);
        // Ceiling division with a floor of one page: 51 rows at 25 lines gives 3 pages, and 0 rows
        // still reports 1 page.
        res.put("pages", Math.max(1, (total + lines - 1) / lines));
        return res;
    }

    // ---- the investigation jobs ----------------------------------------------

    /** Aggregated insight over a set of log rows. */
    private static final class Insight {
        /**
         * Row counts per dashboard kind, in the order each kind is first seen.
         */
        final Map<String, Long> kinds = new LinkedHashMap<>();
        /**
         * Counts per hour of day, 0 to 23, in the server's default time zone.
         */
        final long[] hours = new long[24];
        /**
         * Keyed by each local day's midnight as epoch milliseconds. The TreeMap yields the days in
         * ascending order for per_day.
         */
        final Map<Long, Long> days = new TreeMap<>();
        /**
         * A one-element array lets the count be incremented in place without boxing a new Long
         * each time.
         */
        final Map<String, long[]> players = new HashMap<>(); // uuid -> count
        /**
         * Keeps the first name seen for each uuid.
         */
        final Map<String, String> playerNames = new HashMap<>();
        final Map<String, Long> blocks = new HashMap<>();
        final Map<String, Long> worlds = new HashMap<>();
        /**
         * Rows that were actually aggregated, which excludes uncategorised actions.
         */
        long scanned;
    }

    /** The largest few entries of a count map, sorted descending. */
    private static List<Map<String, Object>> top(Map<String, Long> m, String keyName, int n) {
        // Ties in count end up in no guaranteed order, since the input maps are hash maps.
        List<Map.Entry<String, Long>> es = new ArrayList<>(m.entrySet());
        es.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < Math.min(n, es.size()); i++) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put(keyName, es.get(i).getKey());
            o.put("n", es.get(i).getValue());
            out.add(o);
        }
        return out;
    }

    /**
     * Shared aggregation for the player and region jobs. The caller supplies the filters and an
     * extra predicate with its bind args; withPlayers decides whether per-player counts are
     * gathered.
     */
    private Map<String, Object> insight(WebDb db, WebHost.Config c, Query q, String extra, List<Object> args,
                                        boolean withPlayers) throws Exception {
        // The text guard is merged into extra before any query, so the count, the scan and the
        // recent rows all see the same filter.
        extra = and(textGuard(c), extra);
        long total = db.count(q, extra, args);
        Insight in = new Insight();
        ZoneId zone = ZoneId.systemDefault();
        if (total > 0) {
            // Reads at most SCAN_LIMIT rows, so scanned can be lower than total. total counts
            // every matching row, including uncategorised ones.
            db.scan(q, extra, args, SCAN_LIMIT, s -> {
                String kind = WebStats.kindOf(s.action());
                if (kind == null) {
                    return; // other activity is not what an investigation is about
                }
                in.scanned++;
                in.kinds.merge(kind, 1L, Long::sum);
                ZonedDateTime z = Instant.ofEpochMilli(s.time()).atZone(zone);
                in.hours[z.getHour()]++;
                // The row's local date at the start of the day in the same zone, so all rows from
                // one local day share one key.
                in.days.merge(z.toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli(), 1L, Long::sum);
                if (s.world() != null && !s.world().isEmpty()) {
                    in.worlds.merge(s.world(), 1L, Long::sum);
                }
                if (withPlayers && s.uuid() != null && !s.uuid().isEmpty()) {
                    in.players.computeIfAbsent(s.uuid(), k -> new long[1])[0]++;
                    if (s.player() != null) {
                        in.playerNames.putIfAbsent(s.uuid(), s.player());
                    }
                }
                // Block labels are only gathered for block and item kinds. Once 5,000 distinct
                // labels exist, no further rows are tallied, not even ones with a label already
                // seen.
                if ((kind.equals("break") || kind.equals("place") || kind.equals("container")
                        || kind.equals("item")) && in.blocks.size() < 5_000) {
                    String label = WebStats.describe(s.action(), s.data(), 1, kind, false);
                    // Cuts the label at its first " (" to drop a bracketed suffix. cut > 0 keeps a
                    // label that starts with " (" whole.
                    int cut = label.indexOf(" (");
                    if (cut > 0) {
                        label = label.substring(0, cut);
                    }
                    if (!label.isEmpty()) {
                        in.blocks.merge(label, 1L, Long::sum);
                    }
                }
            });
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("total", total);
        res.put("scanned", in.scanned);
        res.put("by_kind", in.kinds);
        res.put("hours", in.hours);
        List<Map<String, Object>> perDay = new ArrayList<>();
        for (Map.Entry<Long, Long> e : in.days.entrySet()) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("day", e.getKey());
            d.put("n", e.getValue());
            perDay.add(d);
        }
        res.put("per_day", perDay);
        List<Map<String, Object>> pl = new ArrayList<>();
        if (withPlayers) {
            List<Map.Entry<String, long[]>> es = new ArrayList<>(in.players.entrySet());
            // Players are sorted by row count, descending, and the ten largest are returned, each
            // with its first seen name.
            es.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
            for (int i = 0; i < Math.min(10, es.size()); i++) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("p", in.playerNames.getOrDefault(es.get(i).getKey(), ""));
                o.put("u", es.get(i).getKey());
                o.put("n", es.get(i).getValue()[0]);
                pl.add(o);
            }
        }
        res.put("players", pl);
        res.put("top_blocks", top(in.blocks, "d", 10));
        res.put("worlds", top(in.worlds, "w", 10));
        List<Map<String, Object>> recent = new ArrayList<>();
        if (total > 0) {
            // Up to 40 rows, in whatever order db.select returns for the same filters, serialised
            // like lookup rows.
            for (LogRow r : db.select(q, 40, 0, extra, args)) {
                recent.add(rowOf(r, c.chat()));
            }
        }
        res.put("recent", recent);
        return res;
    }

    /** What one player did over a recent window: activity by kind, block, world and hour. */
    private Map<String, Object> playerInsight(WebDb db, WebHost.Config c, Map<String, Object> p) throws Exception {
        // Lowercased first, so an upper-case uuid passes the canonical lowercase 8-4-4-4-12 hex
        // check.
        String uuid = WebJson.str(p, "uuid", "").toLowerCase(Locale.ROOT);
        if (!uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new JobException("A valid player is required.");
        }
        // Window of 1 to 90 days, 30 by default. The start time is computed in long through DAY.
        int days = Math.max(1, Math.min(90, WebJson.integer(p, "days", 30)));
        Query q = new Query();
        q.since = System.currentTimeMillis() - days * DAY;
        List<Object> args = new ArrayList<>();
        // db.playerClause appends its bind values to args, so the clause and args must be passed
        // on together.
        String clause = db.playerClause(uuid, args);
        // withPlayers is false because every row already belongs to this one player.
        return insight(db, c, q, clause, args, false);
    }

    /**
     * Activity inside an area of one world over a recent window: by kind, block,
     * hour and day, plus the most active players there.
     */
    private Map<String, Object> regionInsight(WebDb db, WebHost.Config c, Map<String, Object> p) throws Exception {
        // Both a world and a box are required; a missing box yields the same message as a missing
        // world.
        String world = trimTo(WebJson.str(p, "world", ""), 64);
        if (world.isEmpty()) {
            throw new JobException("A world and an area are required.");
        }
        BoxSql box = boxOf(WebJson.obj(p, "box"));
        if (box == null) {
            throw new JobException("A world and an area are required.");
        }
        // The region window is shorter than the player window: 1 to 30 days, 7 by default.
        int days = Math.max(1, Math.min(30, WebJson.integer(p, "days", 7)));
        Query q = new Query();
        q.since = System.currentTimeMillis() - days * DAY;
        q.worlds = List.of(world);
        // The world goes into the Query and the box into the extra predicate; withPlayers adds the
        // most active players there.
        return insight(db, c, q, box.sql, box.args, true);
    }

    /** Rows read per page when walking a player's container activity. */
    private static final int PROFILE_PAGE = 5_000;

    /** Most pages walked for one profile. */
    private static final int PROFILE_PAGES = 4;

    /**
     * What one player did, as material tallies (broken, placed, first and last
     * time) and the containers they used most, with what was taken and put in
     * and which other players used each of them.
     */
    private Map<String, Object> playerProfile(WebDb db, WebHost.Config c, Map<String, Object> p) throws Exception {
        String uuid = WebJson.str(p, "uuid", "").toLowerCase(Locale.ROOT);
        if (!uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new JobException("A valid player is required.");
        }
        // Same uuid check and 1 to 90 day window as playerInsight.
        int days = Math.max(1, Math.min(90, WebJson.integer(p, "days", 30)));
        long since = System.currentTimeMillis() - days * DAY;
        List<Object> args = new ArrayList<>();
        String clause = db.playerClause(uuid, args);

        // Materials: blocks broken and placed, with the first and last time seen.
        Query mq = new Query();
        mq.since = since;
        // Only break and place rows are read here. Neither this set nor the container set holds a
        // free-text action, so no text guard is added to these queries.
        mq.actions = new LinkedHashSet<>(List.of("broke", "placed"));
        // stats holds [broken, placed, first time, last time]. first starts at Long.MAX_VALUE so
        // that the first row's time always wins the min.
        Map<String, long[]> mats = new HashMap<>(); // description -> broken, placed, first, last
        final int matCap = 3_000;
        db.scan(mq, clause, args, SCAN_LIMIT, s -> {
            boolean broke = "broke".equals(s.action());
            String d = WebStats.describe(s.action(), s.data(), 1, broke ? "break" : "place", false);
            if (d.isEmpty()) return;
            long[] stats = mats.get(d);
            if (stats == null) {
                // When 3,000 distinct materials exist, new ones are skipped but known ones keep
                // counting.
                if (mats.size() >= matCap) return;
                mats.put(d, stats = new long[]{0, 0, Long.MAX_VALUE, 0});
            }
            stats[broke ? 0 : 1]++;
            stats[2] = Math.min(stats[2], s.time());
            stats[3] = Math.max(stats[3], s.time());
        });
        List<Map.Entry<String, long[]>> ml = new ArrayList<>(mats.entrySet());
        // Sorted by broken plus placed, descending; only the 200 largest are returned.
        ml.sort((x, y) -> Long.compare(y.getValue()[0] + y.getValue()[1], x.getValue()[0] + x.getValue()[1]));
        List<Map<String, Object>> materials = new ArrayList<>();
        for (int i = 0; i < Math.min(200, ml.size()); i++) {
            long[] a = ml.get(i).getValue();
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("d", ml.get(i).getKey());
            o.put("broke", a[0]);
            o.put("placed", a[1]);
            o.put("first", a[2] == Long.MAX_VALUE ? 0 : a[2]);
            o.put("last", a[3]);
            materials.add(o);
        }

        // Containers: what this player moved through each spot.
        Query cq = new Query();
        cq.since = since;
        cq.actions = new LinkedHashSet<>(List.of("put", "take"));
        Map<String, long[]> spots = new HashMap<>(); // world|x|y|z -> taken, put, last
        Map<String, String[]> where = new HashMap<>();
        Map<String, Map<String, Long>> items = new HashMap<>();
        boolean more = false;
        // Walks at most PROFILE_PAGES pages of PROFILE_PAGE rows, 20,000 rows in all, and stops
        // early at the first short page.
        for (int page = 0; page < PROFILE_PAGES; page++) {
            List<LogRow> rows =
                    db.select(cq, PROFILE_PAGE, (long) page * PROFILE_PAGE, clause, args);
            for (LogRow r : rows) {
                if (r.world() == null) {
                    continue;
                }
                // A spot is identified by world and exact block coordinates.
                String key = r.world() + "|" + r.x() + "|" + r.y() + "|" + r.z();
                long[] a = spots.get(key);
                if (a == null) {
                    // Once 4,000 spots are tracked, rows for new spots are skipped; known spots
                    // keep counting.
                    if (spots.size() >= 4_000) {
                        continue;
                    }
                    spots.put(key, a = new long[3]);
                    where.put(key, new String[]{r.world(), String.valueOf(r.x()), String.valueOf(r.y()), String.valueOf(r.z())});
                }
                // Amounts of zero or less count as one item.
                long n = Math.max(1, r.amount());
                // Slot 0 counts take rows; every other action in the set (put) goes to slot 1.
                a["take".equals(r.action()) ? 0 : 1] += n;
                a[2] = Math.max(a[2], r.time());
                // Drops the 10-character "minecraft:" prefix. Names are cut to 60 chars, so names
                // that agree in their first 60 chars share one tally.
                String item = r.data() == null ? "" : (r.data().startsWith("minecraft:") ? r.data().substring(10) : r.data());
                if (!item.isEmpty()) {
                    items.computeIfAbsent(key, k -> new HashMap<>()).merge(item.length() > 60 ? item.substring(0, 60) : item, n, Long::sum);
                }
            }
            if (rows.size() < PROFILE_PAGE) {
                break;
            }
            // A full last page means more rows may exist beyond the walk, even if there happen to
            // be exactly 20,000.
            if (page == PROFILE_PAGES - 1) {
                more = true;
            }
        }
        List<Map.Entry<String, long[]>> sl = new ArrayList<>(spots.entrySet());
        // The 20 spots with the most items taken plus put are listed, sorted descending.
        sl.sort((x, y) -> Long.compare(y.getValue()[0] + y.getValue()[1], x.getValue()[0] + x.getValue()[1]));
        List<Map<String, Object>> containers = new ArrayList<>();
        for (int i = 0; i < Math.min(20, sl.size()); i++) {
            String key = sl.get(i).getKey();
            long[] a = sl.get(i).getValue();
            String[] w = where.get(key);
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("w", w[0]);
            o.put("x", Integer.parseInt(w[1]));
            o.put("y", Integer.parseInt(w[2]));
            o.put("z", Integer.parseInt(w[3]));
            String top = "";
            long best = -1;
            Map<String, Long> im = items.get(key);
            if (im != null) {
                // The item with the largest count becomes the spot's description. On a tie, the
                // one iterated first wins.
                for (Map.Entry<String, Long> e : im.entrySet()) {
                    if (e.getValue() > best) {
                        best = e.getValue();
                        top = e.getKey();
                    }
                }
            }
            o.put("d", top);
            o.put("taken", a[0]);
            o.put("put", a[1]);
            o.put("last", a[2]);
            // who else has opened this spot
            Query oq = new Query();
            oq.since = since;
            oq.actions = cq.actions;
            oq.worlds = List.of(w[0]);
            // A zero radius with the spot's coordinates asks for that exact block, with the same
            // actions and time window.
            oq.radius = 0;
            oq.x = Integer.parseInt(w[1]);
            oq.y = Integer.parseInt(w[2]);
            oq.z = Integer.parseInt(w[3]);
            // A fresh args list is needed because playerClause appends its bind values, and the
            // clause is negated to exclude this player.
            List<Object> oargs = new ArrayList<>();
            String oc = db.playerClause(uuid, oargs);
            Map<String, Long> others = new HashMap<>();
            // One extra query per listed spot, up to 20 in all. Each reads at most 300 rows, and
            // rows without a name are counted as "?".
            for (LogRow r : db.select(oq, 300, 0, "NOT " + oc, oargs)) {
                String name = r.player() == null || r.player().isEmpty() ? "?" : r.player();
                others.merge(name, 1L, Long::sum);
            }
            o.put("others", top(others, "p", 5));
            containers.add(o);
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("days", days);
        res.put("materials", materials);
        res.put("containers", containers);
        // Flags the result when the page walk stopped early or either the material or the spot cap
        // was reached.
        res.put("truncated", more || mats.size() >= matCap || spots.size() >= 4_000);
        return res;
    }

    // ---- database info and maintenance ----------------------------------------

    private Map<String, Object> dbInfo(WebDb db, WebHost.Config c) throws Exception {
        WebDb.DbInfo i = db.info();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", i.type());
        m.put("version", i.version());
        m.put("size_bytes", i.sizeBytes());
        m.put("rows", i.rows());
        m.put("oldest", i.oldest());
        m.put("newest", i.newest());
        m.put("queue", i.queue());
        m.put("retention_days", c.retentionDays());
        m.put("location", i.location());
        List<Map<String, Object>> tables = new ArrayList<>();
        // The table list uses fixed names with the row counts from DbInfo.
        tables.add(Map.of("name", "logs", "rows", i.rows()));
        tables.add(Map.of("name", "up_names", "rows", i.nameRows()));
        m.put("tables", tables);
        return m;
    }

    /** Deletes old rows or optimizes the database, logging the action in audit. */
    private Map<String, Object> maintenance(WebDb db, Map<String, Object> p) throws Exception {
        // Refused while the database reports itself busy, before the operation is even parsed.
        if (db.busy()) {
            throw new JobException("A database migration is running. Try again afterwards.");
        }
        String op = WebJson.str(p, "op", "");
        Map<String, Object> m = new LinkedHashMap<>();
        if (op.equals("purge")) {
            int days = WebJson.integer(p, "days", 0);
            // A missing days value defaults to 0 and is therefore rejected. Only 7 to 3650 days
            // are accepted.
            if (days < 7 || days > 3650) {
                throw new JobException("Purge keeps at least 7 days. Enter between 7 and 3650 days.");
            }
            // The cutoff is now minus days in milliseconds: with 30, rows older than 30 days
            // before this moment are deleted.
            long deleted = db.purge(System.currentTimeMillis() - days * DAY);
            // Both operations write to the server log and to the audit log before returning their
            // figures.
            host.info("Dashboard purge removed " + deleted + " rows older than " + days + " days.");
            host.audit("dashboard purge", "older than " + days + "d, " + deleted + " rows");
            m.put("op", "purge");
            m.put("deleted", deleted);
        } else if (op.equals("optimize")) {
            WebDb.Optimized o = db.optimize();
            host.info("Dashboard optimized the database.");
            host.audit("dashboard optimize", "database optimized");
            m.put("op", "optimize");
            m.put("size_before", o.sizeBefore());
            m.put("size_after", o.sizeAfter());
        } else {
            throw new JobException("The operation must be purge or optimize.");
        }
        return m;
    }
}
