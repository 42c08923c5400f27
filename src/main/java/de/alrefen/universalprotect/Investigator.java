/*
 * Builds two read-only MiniMessage chat reports from logged rows: investigate, which covers an
 * area around a Spot, and timeline, which follows one actor. Both public entry points hand their
 * work to db.submit. The worker then flushes pending writes, queries rows through
 * DatabaseManager.selectRows, builds lines and passes them to Pager.send for an Out. The area scan
 * first runs infer, which marks TNT breaks with the player who placed TNT shortly before. Both
 * views fold rows into Run objects through condense and render them with line. Investigate also
 * aggregates per-actor Stat and per-container Box totals in one pass and ranks suspects from those
 * totals.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * INVESTIGATE and TIMELINE.
 *
 * Both are read-only views built from the logged rows.  A block broken by
 * TNT shortly after a player placed TNT is attributed to that player as an
 * inference and always rendered as such ("likely", "inferred").
 */
public final class Investigator {

    /** Output channel for both views. */
    public interface Out {
        /**
         * Receives one finished MiniMessage line; the views here embed color, hover and click tags
         * inline, so callers must not escape the text again.
         */
        void raw(String miniMessage);
        /**
         * Plain error text; used when a query finds nothing and when the background task throws.
         */
        void err(String message);
        String key();
    }

    /** Center of an investigation: a block position in a world. */
    public record Spot(String world, int x, int y, int z) {}

    /**
     * Used for the flush, the row queries and the submit that moves each report off the calling
     * thread.
     */
    private final DatabaseManager db;
    /**
     * Receives a warning when a submitted investigation or timeline throws.
     */
    private final Logger log;

    public Investigator(DatabaseManager db, Logger log) {
        this.db = db;
        this.log = log;
    }

    /** Rules drawn around the header and as the footer. */
    private static final String RULE_SIDE =
            "<dark_green><strikethrough>          </strikethrough></dark_green>";
    /**
     * Same dark-green strikethrough as RULE_SIDE, but wide enough to span the whole header line,
     * so it closes a report visually.
     */
    private static final String RULE_FULL =
            "<dark_green><strikethrough>                                                </strikethrough></dark_green>";

    /**
     * Emits an empty line first so the report is separated from earlier chat, then the title
     * framed by two side rules.
     */
    static void header(Out out, String title) {
        out.raw("");
        out.raw(RULE_SIDE + " <green><bold>UniversalProtect</bold></green>"
                + " <white>- " + title + "</white> " + RULE_SIDE);
    }

    static void footer(Out out) { out.raw(RULE_FULL); }

    /** Blank line followed by a bold section title. */
    private static void section(List<String> L, String title) {
        // The empty string becomes a blank chat line that separates sections.
        L.add("");
        L.add(" <green><bold>" + title + "</bold></green>");
    }

    // ---------------- flag parsing ----------------

    /** Command flags that are never treated as entity tags. */
    private static final java.util.Set<String> TL_FLAGS = java.util.Set.of(
            "#command", "#silent", "#count", "#summary", "#verbose",
            "#optimize", "#preview", "#global", "#dry");

    /** Lines of the investigate timeline rendered in chat. */
    private static final int MAX_LINES = 30;

    // ---------------- shared helpers ----------------

    /** Two events are one "run" if the same actor did the same kind of thing
     *  and the gap stays under this. */
    private static final long RUN_GAP = 60_000;
    /** Activity stamps closer than this merge into one interval. */
    private static final long SESSION_GAP = 5 * 60_000L;
    /** Default timeline period. */
    private static final long DAY = 86_400_000L;

    /**
     * Full date-time text from Msg.date; used for hover tooltips and, in runTimeline, for its
     * first ten characters as the day key.
     */
    private static String ts(long t) { return Msg.date(t); }
    /**
     * Keeps the text of Msg.date from index 11 onward, which the views show as the time of day;
     * this assumes Msg.date always returns at least 11 characters.
     */
    private static String hms(long t) { return Msg.date(t).substring(11); }

    /** Copy of a row with a different meta value. */
    private static LogRow withMeta(LogRow r, String meta) {
        // Fields are passed positionally in the record's declared order; only the meta argument is
        // swapped, so infer can attach an inferred cause without touching the stored row.
        return new LogRow(r.id(), r.time(), r.type(), r.player(), r.uuid(), r.action(),
                r.data(), r.world(), r.x(), r.y(), r.z(),
                r.oldData(), r.oldExtra(), r.amount(), meta, r.rolledBack());
    }

    /** Short item name: strips the " xN" count suffix and lowercases. */
    private static String itemName(String itemStr) {
        if (itemStr == null) return "?";
        // Only a trailing " x" plus digits is removed, so "Diamond x12" becomes "diamond", while a
        // number elsewhere in the name stays.
        return itemStr.replaceAll(" x\\d+$", "").toLowerCase(Locale.ROOT);
    }

    /** Display name for a `broke`/`placed` row's data - item frames
     *  included. */
    private static String blockName(String data) {
        // Frames are checked before Msg.cleanBlock so every frame variant collapses into one "item
        // frame" label and groups together in run object counts.
        if (data == null) return "?";
        if (data.startsWith("frame:") || FrameState.isFrame(data)) return "item frame";
        return Msg.cleanBlock(data);
    }

    /** Display a kill/spawn victim: `player:` entries keep the rest after the
     *  prefix, others are cut at the first colon and lowercased. */
    private static String victim(String data) {
        if (data == null) return "?";
        // Seven is the length of "player:", so "player:name" renders as "player name".
        if (data.startsWith("player:")) return "player " + data.substring(7);
        // A colon at index 0 or no colon keeps the whole string, so the result is never empty
        // unless data is.
        int c = data.indexOf(':');
        return (c > 0 ? data.substring(0, c) : data).toLowerCase(Locale.ROOT);
    }

    /** Event family condense() groups per actor. */
    private static String kindOf(String action) {
        // Every action outside the six listed kinds, including a null action, falls into "other",
        // which condense never merges.
        if (action == null) return "other";
        return switch (action) {
            case "broke", "placed", "put", "take", "kill", "spawn" -> action;
            default -> "other";
        };
    }

    /** What a condensed run was about, as a countable object. */
    private static String objectOf(LogRow r) {
        // The switch works on r.action() directly, so a null action would throw here; condense
        // only calls it for rows that already went through kindOf.
        return switch (r.action()) {
            case "broke", "placed" -> blockName(r.data());
            case "put", "take" -> itemName(r.data());
            case "kill", "spawn" -> victim(r.data());
            default -> "";
        };
    }

    /**
     * Sorts entries by descending count and prints at most n of them, escaped, as "name ×count".
     * For example {stone=5, dirt=9, sand=2} with n=2 gives "dirt ×9, stone ×5, …".
     */
    private static String top(Map<String, Long> m, int n) {
        List<Map.Entry<String, Long>> l = new ArrayList<>(m.entrySet());
        l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(n, l.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(Msg.esc(l.get(i).getKey())).append(" ×").append(l.get(i).getValue());
        }
        // The ellipsis appears only when entries were actually dropped, so a map with exactly n
        // entries gets none.
        if (l.size() > n) sb.append(", …");
        return sb.toString();
    }

    /**
     * A block broken by a TNT cause without a recorded "by:" cause, within
     * two minutes after a player placed TNT, is marked as likely caused by
     * that player.
     */
    private static List<LogRow> infer(List<LogRow> raw) {
        // Keeps the input's size and order; only matching broke rows are replaced by a copy, and
        // every other row passes through as the same object.
        List<LogRow> out = new ArrayList<>(raw.size());
        // Only one candidate is tracked: a newer player TNT placement replaces the older one, so
        // explosions are credited to the latest TNT placer.
        LogRow lastTnt = null; // most recent TNT placed by a player
        for (LogRow r : raw) {
            String a = r.action();
            // Matching is a case-insensitive substring test on the placed block data, and the
            // actor must count as a player in Causes.isPlayer.
            if ("placed".equals(a) && Causes.isPlayer(r.player())
                    && r.data() != null
                    && r.data().toLowerCase(Locale.ROOT).contains("tnt")) lastTnt = r;
            // All conditions must hold: no recorded by: cause, a '#' cause name containing "tnt",
            // and a break at most 120 000 ms after the placement and not before it. For example,
            // TNT placed at 10:00:00 and a TNT break at 10:01:30 (90 s later) is tagged; a break
            // at 10:02:30 is not.
            if ("broke".equals(a) && lastTnt != null && Causes.by(r.meta()) == null
                    && r.player() != null && r.player().startsWith("#")
                    && r.player().toLowerCase(Locale.ROOT).contains("tnt")
                    && r.time() - lastTnt.time() <= 120_000L && r.time() >= lastTnt.time()) {
                // The meta becomes "likely:" plus the placer's name; Causes.by and Causes.inferred
                // later read it as a cause, so condense, the Stat counts and the labels treat it
                // as inferred.
                out.add(withMeta(r, "likely:" + lastTnt.player()));
                continue;
            }
            // Matching needs rows in ascending time, because lastTnt only looks back along the
            // list; the time check rejects breaks that come before the TNT.
            out.add(r);
        }
        return out;
    }

    // ---------------- run collapsing ----------------

    /** A run of consecutive events by one actor with one kind of change -
     *  the unit both the timeline and the investigate activity list render. */
    private static final class Run {
        /**
         * Set from kindOf for the run's first row; every later row of the run shares it, because
         * kind is part of the merge key.
         */
        String kind;          // broke|placed|put|take|kill|spawn|other
        String actor;
        /**
         * Meta of the first row only; line and Causes.label use it to show the run's cause.
         */
        String meta;
        /**
         * Timestamps of the first and latest row merged into the run; last drives the RUN_GAP
         * check in condense.
         */
        long first, last;
        int rows;
        /**
         * Summed with each row's amount raised to at least 1, so a run of put or take rows always
         * has amount ≥ rows.
         */
        long amount;          // put/take only: total item count
        /**
         * Insertion order keeps ties in top in first-seen order; put and take rows add their item
         * count, all other rows add 1 per object.
         */
        final Map<String, Long> objs = new LinkedHashMap<>(); // object -> weight
        LogRow head;          // first row: source of the clickable coords

        /**
         * Ranks runs when the investigate timeline is trimmed: item runs weigh by items moved,
         * block and entity runs by row count. A take of 64 items in one row weighs 64, while 10
         * broken blocks weigh 10.
         */
        long weight() { return amount > 0 ? amount : rows; }
    }

    /**
     * Walks the rows once in the order given and returns runs in order of their first row; each
     * key keeps only its most recent run open in the map.
     */
    private static List<Run> condense(List<LogRow> rows) {
        List<Run> runs = new ArrayList<>();
        Map<String, Run> open = new HashMap<>(); // current run per actor+kind+cause
        for (LogRow r : rows) {
            String kind = kindOf(r.action());
            String by = Causes.by(r.meta());
            // the cause is part of the run key: a player's placements
            // must not swallow the explosions interleaved into them
            String key = (r.player() == null ? "?" : r.player()) + "|" + kind + "|"
                    + (by == null ? "" : (Causes.inferred(r.meta()) ? "~" : "") + by);
            // "other" rows never merge: each stays its own line
            Run run = "other".equals(kind) ? null : open.get(key);
            // A run closes when the next matching row comes more than RUN_GAP after its last row.
            // For example, placements at 0 s, 30 s and 100 s make two runs, because 100 − 30 = 70
            // s exceeds 60 s.
            if (run == null || r.time() - run.last > RUN_GAP) {
                run = new Run();
                run.kind = kind;
                run.actor = r.player();
                run.meta = r.meta();
                run.first = r.time();
                run.head = r;
                runs.add(run);
                // The new run replaces the closed one in the map, so later rows only ever extend
                // the newest run for that key.
                if (!"other".equals(kind)) open.put(key, run);
            }
            run.last = r.time();
            // Counted for every row, including "other" rows, which always end up in a run of one.
            run.rows++;
            // take/put carry item counts
            if ("put".equals(r.action()) || "take".equals(r.action()))
                run.amount += Math.max(1, r.amount());
            String obj = objectOf(r);
            // Rows without a countable object (the "other" kind) leave objs empty, so describe
            // shows no item list for them.
            if (!obj.isEmpty())
                run.objs.merge(obj, ("put".equals(r.action()) || "take".equals(r.action()))
                        ? Math.max(1, r.amount()) : 1L, Long::sum);
        }
        return runs;
    }

    /** Clickable coordinates that teleport to the row's position. */
    private static String spotClick(LogRow r) {
        // Single quotes are removed because the world name goes inside the quoted hover and click
        // arguments, where a quote would end the argument early.
        String world = r.world() == null ? "" : r.world().replace("'", "");
        // A row without a world gets no link at all, and the caller's line then just ends after
        // the description.
        if (world.isEmpty()) return "";
        // Clicking runs "/up tp <world> <x> <y> <z>" with the row's coordinates; the hover escapes
        // the world name for display, while the command uses it unescaped.
        return " <dark_gray>[<hover:show_text:'Teleport • " + Msg.esc(world)
                + "'><click:run_command:'/up tp " + world + " " + r.x() + " " + r.y() + " " + r.z()
                + "'><gray>" + r.x() + " " + r.y() + " " + r.z()
                + "</gray></click></hover>]</dark_gray>";
    }

    private static String describe(Run run) {
        // Adds up to three of the heaviest objects, for example "(stone ×12, dirt ×3, …)".
        String list = run.objs.isEmpty() ? "" : " <gray>(" + top(run.objs, 3) + ")</gray>";
        return switch (run.kind) {
            // Block, kill and spawn counts use rows, while put and take use the summed item
            // amount, so one row taking 32 items reads "took 32 items".
            case "broke" -> "<red>broke</red> <white>" + run.rows + "</white> block"
                    + (run.rows == 1 ? "" : "s") + list;
            case "placed" -> "<green>placed</green> <white>" + run.rows + "</white> block"
                    + (run.rows == 1 ? "" : "s") + list;
            case "put" -> "<green>put</green> <white>" + run.amount + "</white> item"
                    + (run.amount == 1 ? "" : "s") + " <gray>into containers</gray>" + list;
            case "take" -> "<red>took</red> <white>" + run.amount + "</white> item"
                    + (run.amount == 1 ? "" : "s") + " <gray>from containers</gray>" + list;
            case "kill" -> "<red>killed</red> <white>" + run.rows + "</white>" + list;
            case "spawn" -> "<green>spawned</green> <white>" + run.rows + "</white>" + list;
            // Only "other" runs reach here, and they always hold a single row, so LookupView
            // renders that head row alone.
            default -> LookupView.describe(run.head);
        };
    }

    private static String line(Run run, boolean withActor) {
        // Both ends are the time-of-day text from hms, so a one-row run or a run within one second
        // shows one time instead of a range.
        String t1 = hms(run.first), t2 = hms(run.last);
        String time = t1.equals(t2) ? t1 : t1 + "–" + t2;
        StringBuilder sb = new StringBuilder(" <hover:show_text:'")
                .append(ts(run.first)).append("'><green>").append(time).append("</green></hover>")
                .append(" <dark_gray>│</dark_gray> ");
        // The timeline shows one player's activity, so without withActor the actor is printed only
        // when a cause is recorded or the actor is not a player, for example an explosion the
        // player set off.
        if (withActor) sb.append(Causes.label(run.actor, run.meta)).append(' ');
        else if (Causes.by(run.meta) != null || !Causes.isPlayer(run.actor))
            sb.append(Causes.label(run.actor, run.meta)).append(' ');
        // Coordinates come from the run's first row, so a multi-row run links to where it started.
        sb.append(describe(run)).append(spotClick(run.head));
        return sb.toString();
    }

    // ---------------- INVESTIGATE ----------------

    /**
     * One consolidated view of what happened around a point in a time
     * window: ranked suspects with reasons and ready timeline/preview links,
     * block change causes, container movements, kills and spawns, links
     * between the suspects and a condensed timeline.
     */
    public void investigate(Out out, Spot at, Map<String, String> params) {
        // Defaults to 15 blocks; r: is clamped to 1..150, and a value that does not parse leaves
        // the default in place.
        int radius = 15;
        try { if (params.containsKey("r")) radius = Math.max(1, Math.min(150, Integer.parseInt(params.get("r").trim()))); }
        catch (NumberFormatException ignore) {}
        // t: goes through ParamUtils.parseTime; a missing, zero or negative result falls back to
        // two hours, and anything above 30 days is cut to 30 days.
        long span = params.containsKey("t") ? ParamUtils.parseTime(params.get("t")) : 2 * 3_600_000L;
        if (span <= 0) span = 2 * 3_600_000L;
        span = Math.min(span, 30L * DAY); // at most 30 days
        // Copies into final locals because the lambda below can only capture effectively final
        // variables.
        final int fr = radius;
        final long fs = span;
        final List<String> users = ParamUtils.split(params.get("u"));
        // The scan and rendering run on the database's submit queue, so the caller returns at once
        // and output arrives later through out.
        db.submit(() -> {
            try { run(out, at, fr, fs, users); }
            catch (Exception ex) {
                // Failures are logged with a stack trace and the requester only gets a short error
                // line.
                log.warning("[Investigate] Failed: " + ex.getMessage());
                ex.printStackTrace();
                out.err("Investigation failed, see console.");
            }
        });
    }

    /** Maximum rows scanned by one investigation. */
    private static final int ROW_CAP = 30_000;
    /** Row limit for the timeline's own-rows query. */
    private static final int TL_CAP = 20_000;

    /** Rows left out of the investigation scan. */
    private static final String NOISE =
            "action NOT IN ('chat','command','join','quit','username','agg_broke','agg_placed',"
            + "'staff','teleport') AND type <> 'audit'";

    /** Per-actor totals within the investigated area. */
    private static final class Stat {
        /**
         * Actor name as stored in the row's player column, or "?" when it is null; it is also the
         * key in the stats map.
         */
        final String name;
        final Causes.Kind kind;
        /**
         * caused counts breaks whose meta names this actor as the cause, and causedInferred the
         * subset that infer added, so equal values mean every credit was only inferred.
         */
        int broke, placed, kills, spawns, caused, causedInferred;
        long takeAmt, putAmt;
        /**
         * first starts at Long.MAX_VALUE so the first Math.min always takes the row's time; a Stat
         * created only through caused keeps these defaults and no stamps.
         */
        long first = Long.MAX_VALUE, last;
        final List<Long> stamps = new ArrayList<>(); // activity instants
        Stat(String name) { this.name = name; this.kind = Causes.kind(name); }
        /**
         * Weighted sum: each break 1, placement 0.5, taken item 0.5, kill 3, caused break 1; put
         * items do not count. For example 40 broken, 20 placed, 10 taken and 1 kill give 40+10+5+3
         * = 58, which is above SUSPECT_MIN but below the MEDIUM mark of 80.
         */
        double score() { return broke + placed / 2.0 + takeAmt / 2.0 + kills * 3.0 + caused * 1.0; }
    }

    /** One container position: put and take movements pooled. */
    private static final class Box {
        long take, put;
        /**
         * Distinct actor names in first-seen order, joined with commas in the Containers section.
         */
        final java.util.Set<String> players = new LinkedHashSet<>();
        final Map<String, Long> items = new LinkedHashMap<>();
        /**
         * First row seen at this position; spotClick uses it for the teleport link.
         */
        LogRow head;
    }

    private void run(Out out, Spot at, int radius, long span, List<String> users) throws Exception {
        // Flushing first makes rows still waiting to be written visible to the queries below.
        db.flush(); // write pending rows before querying
        List<String> L = new ArrayList<>();
        long now = System.currentTimeMillis();

        // --- area query ---
        Query q = new Query();
        q.worlds = List.of(at.world());
        q.x = at.x();
        q.y = at.y();
        q.z = at.z();
        q.radius = radius;
        q.since = now - span;
        q.users = users;
        // Capped at ROW_CAP rows with the NOISE fragment as an extra filter; reaching the cap
        // marks the Entries line as truncated.
        List<LogRow> raw = db.selectRows(q, true, ROW_CAP, 0, NOISE, null);
        // An empty area ends the report with a single error line, so the rest of the method can
        // assume at least one row.
        if (raw.isEmpty()) {
            out.err("No logged changes in this area for the selected period.");
            return;
        }
        // From here on every count and the timeline use the inferred rows, so TNT placers are
        // credited through their likely: meta.
        List<LogRow> rows = infer(raw);

        // --- aggregate every observable fact in one pass ---
        Map<String, Stat> stats = new LinkedHashMap<>();
        // Each kind maps to {total block changes, breaks with a recorded cause}; the second slot
        // feeds "traced to players".
        Map<Causes.Kind, int[]> kinds = new EnumMap<>(Causes.Kind.class); // [total, traced]
        int traced = 0;
        Map<String, Box> boxes = new LinkedHashMap<>();
        Map<String, Map<String, Long>> kills = new LinkedHashMap<>(); // attacker -> victim -> n
        int spawns = 0;
        long firstAll = Long.MAX_VALUE, lastAll = 0;
        // One pass fills stats, kinds, boxes, kills and spawns, plus the overall first and last
        // event time used in the Period line.
        for (LogRow r : rows) {
            String who = r.player() == null ? "?" : r.player();
            Stat s = stats.computeIfAbsent(who, Stat::new);
            s.stamps.add(r.time());
            s.first = Math.min(s.first, r.time());
            s.last = Math.max(s.last, r.time());
            firstAll = Math.min(firstAll, r.time());
            lastAll = Math.max(lastAll, r.time());
            String a = r.action(), by = Causes.by(r.meta());
            switch (a) {
                case "broke" -> {
                    s.broke++;
                    kinds.computeIfAbsent(s.kind, k -> new int[2])[0]++;
                    if (by != null) {
                        kinds.computeIfAbsent(s.kind, k -> new int[2])[1]++;
                        // Creates a Stat for the cause when it has no rows of its own, which adds
                        // it to the actor counts in the Entries line.
                        Stat b = stats.computeIfAbsent(by, Stat::new);
                        b.caused++;
                        if (Causes.inferred(r.meta())) b.causedInferred++;
                        traced++;
                    }
                }
                case "placed" -> { s.placed++; kinds.computeIfAbsent(s.kind, k -> new int[2])[0]++; }
                case "put", "take" -> {
                    // A recorded amount below 1 still counts as one item.
                    long amt = Math.max(1, r.amount());
                    if ("put".equals(a)) s.putAmt += amt; else s.takeAmt += amt;
                    // Boxes are keyed by world and exact coordinates, so put and take movements at
                    // one container pool together.
                    String key = r.world() + ":" + r.x() + ":" + r.y() + ":" + r.z();
                    Box box = boxes.computeIfAbsent(key, k -> new Box());
                    if (box.head == null) box.head = r;
                    if ("put".equals(a)) box.put += amt; else box.take += amt;
                    box.players.add(who);
                    box.items.merge(itemName(r.data()), amt, Long::sum);
                }
                case "kill" -> {
                    s.kills++;
                    kills.computeIfAbsent(who, k -> new LinkedHashMap<>())
                            .merge(victim(r.data()), 1L, Long::sum);
                }
                // Spawns are only counted, with no per-type breakdown, unlike kills.
                case "spawn" -> { s.spawns++; spawns++; }
                default -> { }
            }
        }

        // Only actors whose Causes.kind is PLAYER can be suspects, and only from a score of
        // SUSPECT_MIN (15) upward.
        List<Stat> suspects = new ArrayList<>();
        for (Stat s : stats.values())
            if (s.kind == Causes.Kind.PLAYER && s.score() >= SUSPECT_MIN) suspects.add(s);
        suspects.sort((x, y) -> Double.compare(y.score(), x.score()));
        // Keeps the five highest scores after sorting in descending order.
        if (suspects.size() > 5) suspects = new ArrayList<>(suspects.subList(0, 5));

        // --- render ---
        long spanActual = Math.max(60_000, lastAll - firstAll);
        // The header lines describe the request: center, radius and the requested period, followed
        // by the actual first and last event times.
        L.add(" <dark_green>▪</dark_green> <gray>Area:</gray> <white>" + Msg.esc(at.world()) + " "
                + at.x() + " " + at.y() + " " + at.z() + "</white>"
                + " <gray>radius</gray> <white>" + radius + "</white>");
        L.add(" <dark_green>▪</dark_green> <gray>Period:</gray> <white>last " + Msg.ago(span)
                + "</white> <gray>(events from</gray> <white>" + hms(firstAll) + "</white>"
                + " <gray>to</gray> <white>" + hms(lastAll) + "</white><gray>)</gray>");
        // Actors are split into players and every other cause, including causes added only through
        // by: credits.
        int actorsPlayers = 0;
        for (Stat s : stats.values()) if (s.kind == Causes.Kind.PLAYER) actorsPlayers++;
        L.add(" <dark_green>▪</dark_green> <gray>Entries:</gray> <white>" + rows.size()
                + "</white> <gray>from</gray> <white>" + actorsPlayers + "</white>"
                + " <gray>player(s) and</gray> <white>" + (stats.size() - actorsPlayers)
                + "</white> <gray>other cause(s)</gray>"
                + (raw.size() >= ROW_CAP ? " <red>(truncated)</red>" : ""));

        // Rendered from the ranked list built above; an empty list prints one explanatory line.
        section(L, "Suspects");
        if (suspects.isEmpty()) {
            L.add("   <gray>No player stands out. Changes are small or caused by the environment.</gray>");
        }
        for (Stat s : suspects) {
            double sc = s.score();
            // Score bands: 300 and up is HIGH in red, 80 and up MEDIUM in gold, below that LOW in
            // yellow.
            String color = sc >= 300 ? "red" : sc >= 80 ? "gold" : "yellow";
            String label = sc >= 300 ? "HIGH" : sc >= 80 ? "MEDIUM" : "LOW";
            List<String> reasons = new ArrayList<>();
            if (s.broke >= 30) {
                // Breaks per minute over the actor's active span, with the span at least one
                // minute. For example 120 breaks between 10:00 and 10:02 give 120·60 000 / 120 000
                // = 60, which is printed because it reaches 30.
                long rate = s.broke * 60_000L / Math.max(60_000, s.last - s.first);
                reasons.add(s.broke + " blocks broken"
                        + (rate >= 30 ? " (" + rate + "/min)" : ""));
            }
            if (s.placed >= 60) reasons.add(s.placed + " blocks placed");
            if (s.takeAmt >= 32) reasons.add(s.takeAmt + " items taken from containers");
            if (s.kills >= 3) reasons.add(s.kills + " kills");
            if (s.caused >= 5)
                reasons.add(s.caused + " blocks destroyed by explosions"
                        + (s.causedInferred == s.caused ? " (probably)" : ""));
            if (reasons.isEmpty()) reasons.add(s.broke + " broken, " + s.placed + " placed");
            // Quotes and spaces are removed so the name can sit inside the single-quoted
            // run_command argument below.
            String nm = clean(s.name);
            L.add("   <" + color + ">" + label + "</" + color + "> <white>" + Msg.esc(s.name)
                    + "</white> <gray>" + Msg.esc(String.join(", ", reasons)) + "</gray>");
            // Both buttons reuse the investigated period in whole minutes, at least 1; two hours
            // gives "t:120m". The rollback button also passes the radius and #preview.
            L.add("     <dark_gray>[</dark_gray><click:run_command:'/up timeline " + nm + " t:"
                    + Math.max(1, span / 60_000) + "m'><aqua>Timeline</aqua></click><dark_gray>]</dark_gray>"
                    + " <dark_gray>[</dark_gray><click:run_command:'/up rollback u:" + nm + " t:"
                    + Math.max(1, span / 60_000) + "m r:" + radius
                    + " #preview'><red>Preview rollback</red></click><dark_gray>]</dark_gray>");
        }

        // One line lists each kind with block changes, in enum order; kinds with no changes are
        // skipped.
        section(L, "Causes (block changes)");
        StringBuilder cs = new StringBuilder("  ");
        for (Causes.Kind k : Causes.Kind.values()) {
            int[] c = kinds.get(k);
            if (c == null || c[0] == 0) continue;
            cs.append(" <gray>").append(k.label()).append("</gray> <white>").append(c[0]).append("</white>");
            if (c[1] > 0) cs.append(" <dark_gray>(").append(c[1]).append(" traced to players)</dark_gray>");
            cs.append(" <dark_gray>•</dark_gray>");
        }
        // Each entry ends with a bullet separator, and the last one is cut off; if nothing was
        // appended, the buffer stays at its two leading spaces and the fallback text is shown.
        L.add(cs.length() > 3 ? cs.substring(0, cs.length() - " <dark_gray>•</dark_gray>".length())
                                : "   <gray>No block changes.</gray>");

        // containers: movements aggregated per position, largest first
        List<Map.Entry<String, Box>> bl = new ArrayList<>(boxes.entrySet());
        // Ranks positions by total items moved, take plus put, largest first.
        bl.sort((x, y) -> Long.compare(y.getValue().take + y.getValue().put,
                x.getValue().take + x.getValue().put));
        if (!bl.isEmpty()) {
            section(L, "Containers");
            // At most five containers are listed, and the rest are summarized in a count line.
            for (int i = 0; i < Math.min(5, bl.size()); i++) {
                Box b = bl.get(i).getValue();
                L.add("   <dark_gray>•</dark_gray>"
                        + (b.take > 0 ? " <red>took " + b.take + "</red>" : "")
                        + (b.put > 0 ? " <green>put " + b.put + "</green>" : "")
                        + " <gray>(" + top(b.items, 3) + ")</gray>"
                        + " <dark_gray>by</dark_gray> <white>" + Msg.esc(String.join(", ", b.players))
                        + "</white>" + spotClick(b.head));
            }
            if (bl.size() > 5) L.add("   <dark_gray>… " + (bl.size() - 5) + " more containers</dark_gray>");
        }

        // Attackers appear in first-seen order rather than ranked, up to six, each with their four
        // most frequent victims.
        if (!kills.isEmpty() || spawns > 0) {
            section(L, "Entities");
            int kshown = 0;
            for (Map.Entry<String, Map<String, Long>> e : kills.entrySet()) {
                if (kshown++ >= 6) break;
                L.add("   <dark_gray>•</dark_gray> <white>" + Msg.esc(e.getKey())
                        + "</white> <red>killed</red> <gray>" + top(e.getValue(), 4) + "</gray>");
            }
            if (spawns > 0) L.add("   <dark_gray>•</dark_gray> <green>" + spawns + " entities spawned</green>");
        }

        // --- correlations ---
        List<String> links = new ArrayList<>();
        // Pairwise overlap is checked only among the top four suspects, which is at most six
        // pairs.
        List<Stat> linked = suspects.size() > 4 ? suspects.subList(0, 4) : suspects;
        for (int i = 0; i < linked.size(); i++)
            for (int j = i + 1; j < linked.size(); j++) {
                // Each stamp list becomes intervals with gaps up to SESSION_GAP, and pairs that
                // overlap for at least a minute are reported.
                long ov = overlap(intervals(linked.get(i).stamps), intervals(linked.get(j).stamps));
                if (ov >= 60_000)
                    links.add("<white>" + Msg.esc(linked.get(i).name) + "</white> <gray>and</gray>"
                            + " <white>" + Msg.esc(linked.get(j).name) + "</white>"
                            + " <gray>were active at the same time for</gray> <white>" + Msg.ago(ov) + "</white>");
            }
        // Login and logout context is looked up for at most the top three suspects, with one query
        // each.
        for (Stat s : suspects.size() > 3 ? suspects.subList(0, 3) : suspects) {
            String sessionInfo = sessionInfo(s);
            if (sessionInfo != null) links.add(sessionInfo);
        }
        // Explosion links are not limited to suspects: any actor credited with five or more caused
        // breaks is listed.
        if (stats.values().stream().anyMatch(s -> s.caused > 0)) {
            for (Stat s : stats.values())
                if (s.caused >= 5)
                    links.add("<white>" + Msg.esc(s.name) + "</white> <gray>is linked to</gray>"
                            + " <white>" + s.caused + "</white> <gray>explosion-destroyed blocks"
                            + (s.causedInferred == s.caused ? " (inferred from TNT placed shortly before)" : "")
                            + "</gray>");
        }
        if (!links.isEmpty()) {
            section(L, "Links");
            for (String l : links) L.add("   <dark_gray>•</dark_gray> " + l);
        }

        // --- timeline (condensed runs) ---
        List<Run> runs = condense(rows);
        // The section uses the same inferred rows as the statistics above.
        section(L, "Timeline");
        int hidden = 0;
        List<Run> shownRuns = runs;
        // keep the MAX_LINES heaviest runs, in their original order
        if (runs.size() > MAX_LINES) {
            // Ranks a copy by weight; List.sort is stable, so among equal weights the earlier runs
            // survive the cut.
            List<Run> sorted = new ArrayList<>(runs);
            sorted.sort((a, b) -> Long.compare(b.weight(), a.weight()));
            // Run does not override equals, so the set holds exactly these run objects, and
            // filtering the original list restores chronological order.
            Set<Run> keep = new HashSet<>(sorted.subList(0, MAX_LINES));
            shownRuns = new ArrayList<>();
            for (Run r : runs) if (keep.contains(r)) shownRuns.add(r);
            // Every run beyond MAX_LINES counts as hidden, whatever its weight.
            hidden = runs.size() - MAX_LINES;
        }
        // withActor is true because the area view mixes many actors.
        for (Run r : shownRuns) L.add(line(r, true));
        if (hidden > 0)
            L.add("   <dark_gray>… " + hidden + " smaller events hidden. Narrow it down with r: and t: or use /up timeline <player>.</dark_gray>");

        // Sent without pinned lines, starting on page 1.
        Pager.send(out, "Investigation", List.of(), L, 1, null);
    }

    /** When a suspect logged in before its first change and logged out
     *  after its last one, or null if neither is recorded. */
    private String sessionInfo(Stat s) {
        // Any query or rendering error makes the method return null, so a failed lookup just
        // leaves the session line out.
        try {
            Query jq = new Query();
            jq.users = List.of(s.name);
            jq.actions = new LinkedHashSet<>(List.of("join", "quit"));
            // The search window reaches from six hours before the first change to three hours
            // after the last change.
            jq.since = s.first - 6 * 3_600_000L;
            jq.until = s.last + 3 * 3_600_000L;
            // At most 200 join and quit rows are read for this one name.
            List<LogRow> rows = db.selectRows(jq, true, 200, 0, null, null);
            long joinBefore = -1, quitAfter = -1;
            for (LogRow r : rows) {
                // Each matching join overwrites the previous one, so joinBefore ends as the last
                // qualifying join in the order the rows are returned.
                if ("join".equals(r.action()) && r.time() <= s.first) joinBefore = r.time();
                // The quitAfter < 0 guard keeps the first qualifying quit in the order the rows
                // are returned.
                if ("quit".equals(r.action()) && r.time() >= s.last && quitAfter < 0) quitAfter = r.time();
            }
            StringBuilder sb = new StringBuilder("<white>").append(Msg.esc(s.name)).append("</white> <gray>");
            boolean any = false;
            if (joinBefore >= 0) {
                sb.append("logged in ").append(Msg.ago(s.first - joinBefore)).append(" before the first change");
                any = true;
            }
            if (quitAfter >= 0) {
                long d = quitAfter - s.last;
                sb.append(any ? ", " : "").append("logged out ").append(Msg.ago(d)).append(" after the last change");
                // A logout within five minutes of the last change is flagged in red; the gray span
                // is closed and reopened around the flag.
                if (d <= 5 * 60_000L) sb.append("</gray> <red>(left quickly)</red><gray>");
                any = true;
            } else if (any) sb.append(", no logout recorded afterwards");
            sb.append("</gray>");
            // Returns null when neither a login nor a logout matched, so nothing is added to
            // Links.
            return any ? sb.toString() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Minimum score for a player to be listed as a suspect.
     */
    private static final int SUSPECT_MIN = 15;

    // ---------------- TIMELINE ----------------

    /**
     * A player's activity in the period t: (default one day), condensed into
     * runs.  a:<actions> overrides the default actions, tags:<#mob,...> keeps
     * only rows involving those entities, p: selects the page.
     */
    public void timeline(Out out, String player, Map<String, String> params) {
        // Same pattern as investigate: the work runs on the database queue, and failures are
        // logged and reported as one error line.
        db.submit(() -> {
            try { runTimeline(out, player, params); }
            catch (Exception ex) {
                log.warning("[Timeline] Failed: " + ex.getMessage());
                ex.printStackTrace();
                out.err("Timeline failed, see console.");
            }
        });
    }

    /** Actions shown when no a: is given. */
    private static final java.util.Set<String> TIMELINE_DEFAULT = new java.util.LinkedHashSet<>(
            java.util.List.of("join", "quit", "placed", "broke", "put", "take",
                              "teleport", "kill", "death", "command", "sign"));

    /** Does this row involve any of the requested #tags entities?  Checks
     *  the acting player, the "by:" cause and the row's data. */
    private static boolean involves(LogRow r, java.util.Set<String> ents) {
        // The actor and the by: cause are compared both with and without the leading '#' that
        // cause names use.
        String a = r.player() == null ? "" : r.player().toLowerCase(Locale.ROOT);
        // Removing "minecraft:" lets a tag match namespaced data.
        String data = (r.data() == null ? "" : r.data().toLowerCase(Locale.ROOT))
                .replace("minecraft:", "");
        String by0 = Causes.by(r.meta());
        String by = (by0 == null ? "" : by0.toLowerCase(Locale.ROOT));
        for (String n : ents) {
            // Any substring of data matches too, so the tag "creeper" accepts data
            // "minecraft:creeper_head" after the namespace is removed.
            if (a.equals("#" + n) || a.equals(n) || by.equals("#" + n) || by.equals(n)
                    || data.equals(n)
                    || data.contains(n)) return true;
        }
        return false;
    }

    /**
     * Collects the actor's own rows plus breaks credited to it, applies the optional tag filter,
     * sorts the rows, and renders pinned totals above a body of runs grouped by day.
     */
    private void runTimeline(Out out, String player, Map<String, String> params) throws Exception {
        // Flushes pending writes so the newest events are included.
        db.flush();
        long now = System.currentTimeMillis();
        // Defaults to one day, and a non-positive parse result also falls back to one day; unlike
        // investigate, there is no 30-day ceiling.
        long span = params.containsKey("t") ? ParamUtils.parseTime(params.get("t")) : DAY;
        if (span <= 0) span = DAY;

        // A null or empty result from Actions.expandAll means no usable a: was given, and the
        // default action set is used.
        Set<String> acts = Actions.expandAll(params.get("a"));
        boolean custom = acts != null && !acts.isEmpty();
        if (!custom) acts = TIMELINE_DEFAULT;

        // the player's own rows
        Query q = new Query();
        q.users = List.of(player);
        q.since = now - span;
        q.actions = acts;
        // Reads up to TL_CAP of the player's rows, excluding audit rows.
        List<LogRow> own = db.selectRows(q, false, TL_CAP, 0, "type <> 'audit'", null);
        // Keyed by row id so the credited-breaks query below cannot add a row twice.
        Map<Long, LogRow> merged = new LinkedHashMap<>();
        for (LogRow r : own) merged.put(r.id(), r);

        // blocks broken by other causes that this player caused (meta by:<player>)
        if (!player.startsWith("#")
                && (acts.contains("broke") || acts.contains("placed"))) {
            // Only for player names (no leading '#') and only when block actions were requested:
            // breaks whose meta is exactly "by:" plus the lowercased name, up to 5000 rows.
            Query q2 = new Query();
            q2.since = now - span;
            q2.actions = new LinkedHashSet<>(List.of("broke"));
            for (LogRow r : db.selectRows(q2, false, 5000, 0,
                    "lower(meta) = ?", java.util.List.of("by:" + player.toLowerCase(Locale.ROOT))))
                merged.put(r.id(), r);
        }

        // optional tag filter: only events involving the listed entities
        java.util.Set<String> ents = new java.util.LinkedHashSet<>();
        // tags: is split on commas. For example "#Creeper, #silent" keeps only "creeper", because
        // flags and the requested player's own name are ignored.
        for (String t : params.getOrDefault("tags", "").split(",")) {
            String e = t.trim().toLowerCase(java.util.Locale.ROOT);
            if (e.length() > 1 && e.startsWith("#") && !TL_FLAGS.contains(e)
                    && !e.equals(player.toLowerCase(java.util.Locale.ROOT)))
                ents.add(e.substring(1).replace("minecraft:", ""));
        }
        // Filtering runs after both queries have merged, so credited breaks must also pass the tag
        // test.
        if (!ents.isEmpty()) merged.values().removeIf(row -> !involves(row, ents));

        // The error names the tags that were used, so an empty result from filtering can be told
        // apart from no activity at all.
        if (merged.isEmpty()) {
            out.err("No activity found for " + player
                    + (ents.isEmpty() ? "" : " with " + ents) + " in this period.");
            return;
        }

        List<LogRow> rows = new ArrayList<>(merged.values());
        // Rows from the two queries are ordered by time, with row id breaking ties, so condense
        // sees a stable sequence.
        rows.sort((a, b) -> a.time() != b.time() ? Long.compare(a.time(), b.time())
                : Long.compare(a.id(), b.id()));

        // --- summary: the period's totals ---
        int broke = 0, placed = 0, moved = 0, kills = 0, deaths = 0, tps = 0, cmds = 0;
        int sessions = 0;
        // joinAt holds the open login time, and −1 means no login is open.
        long online = 0, joinAt = -1;
        for (LogRow r : rows) {
            switch (r.action()) {
                case "broke" -> broke++;
                case "placed" -> placed++;
                case "put", "take" -> moved += Math.max(1, r.amount());
                case "kill" -> kills++;
                case "death" -> deaths++;
                case "teleport" -> tps++;
                case "command" -> cmds++;
                // A second join before any quit replaces joinAt, so only the latest login is
                // paired with the next quit.
                case "join" -> { sessions++; joinAt = r.time(); }
                // A quit with no open join adds nothing, and a login still open at the end of the
                // period is not counted. For example, a join at 10:00 and a quit at 10:45 add 45
                // minutes.
                case "quit" -> { if (joinAt >= 0) { online += r.time() - joinAt; joinAt = -1; } }
            }
        }
        List<Run> runs = condense(rows);
        // Only the newest 1500 runs are kept when there are more.
        if (runs.size() > 1500) runs = new ArrayList<>(runs.subList(runs.size() - 1500, runs.size()));
        List<String> pinned = new ArrayList<>();
        pinned.add(" <gray>Last <white>" + Msg.ago(span) + "</white>"
                + " <dark_gray>•</dark_gray> <white>" + rows.size() + "</white> entries"
                + " <dark_gray>•</dark_gray> <white>" + broke + "</white> broken"
                + " <dark_gray>•</dark_gray> <white>" + placed + "</white> placed"
                + " <dark_gray>•</dark_gray> <white>" + moved + "</white> container items</gray>");
        pinned.add(" <gray><white>" + kills + "</white> kills"
                + " <dark_gray>•</dark_gray> <white>" + deaths + "</white> deaths"
                + " <dark_gray>•</dark_gray> <white>" + tps + "</white> teleports"
                + " <dark_gray>•</dark_gray> <white>" + cmds + "</white> commands"
                + " <dark_gray>•</dark_gray> <white>" + sessions + "</white> logins"
                + (online > 0 ? " <dark_gray>•</dark_gray> online <white>" + Msg.ago(online)
                        + "</white>" : "") + "</gray>");

        // --- body: the condensed runs, oldest first, with a line per day ---
        List<String> L = new ArrayList<>();
        // Tracks the current day so a separator line is added whenever a run starts on a new date.
        String day = "";
        for (Run r : runs) {
            // The first ten characters of the formatted start time serve as the day key.
            String d = ts(r.first).substring(0, 10);
            if (!d.equals(day)) {
                day = d;
                L.add(" <dark_gray>—</dark_gray> <gray>" + d + "</gray> <dark_gray>—</dark_gray>");
            }
            L.add(line(r, false));
        }

        // Stays −1 when p: is missing or does not parse; values below 1 become 1.
        int page = -1; // -1 unless p: is given
        try { if (params.containsKey("p")) page = Math.max(1, Integer.parseInt(params.get("p").trim())); }
        catch (NumberFormatException ignore) {}
        // The two summary lines go in as pinned lines, and the runs as the pageable body.
        Pager.send(out, "Timeline " + Msg.esc(player), pinned, L, page, null);
    }

    // ---------------- small utilities ----------------

    private static String clean(String s) {
        // Makes a name usable inside a single-quoted command argument; null becomes an empty
        // string.
        return s == null ? "" : s.replace("'", "").replace(" ", "");
    }

    /** Activity intervals: stamps closer than SESSION_GAP are joined. */
    private static List<long[]> intervals(List<Long> stamps) {
        // Stamps must be in ascending order, since each one is only compared with the end of the
        // last interval.
        List<long[]> out = new ArrayList<>();
        for (long t : stamps) {
            // Stamps at 0, 2 and 10 minutes give [0, 2 min] and [10 min, 10 min], because the
            // 8-minute gap exceeds SESSION_GAP.
            if (!out.isEmpty() && t - out.get(out.size() - 1)[1] <= SESSION_GAP) out.get(out.size() - 1)[1] = t;
            else out.add(new long[]{t, t});
        }
        return out;
    }

    /**
     * Sums the intersection of every interval pair. For example [0, 10 min] and [5 min, 20 min]
     * give 5 minutes.
     */
    private static long overlap(List<long[]> a, List<long[]> b) {
        long total = 0;
        for (long[] x : a) for (long[] y : b) {
            // Only positive intersections count, so single-stamp intervals and intervals that
            // merely touch add nothing.
            long s = Math.max(x[0], y[0]), e = Math.min(x[1], y[1]);
            if (e > s) total += e - s;
        }
        return total;
    }
}
