/*
 * Turns each logged action into a compact event, keeps a rolling per-player log under one lock,
 * and checks it against configurable count rules and a separate ore-vein x-ray heuristic.
 * configure fills the live rule values (threshold and window stay 0 until then), so it should run
 * before observe is fed. observe normalises the entry, appends it to the player's Tracker and
 * trims it to maxWindowMs. Breaks go through trackBlock to evaluateXray, and each matching Rule
 * runs through evaluate. Both paths throttle repeats through lastAlert and hand finished alerts to
 * fire, which passes them to the sink and the webhook.
 */
package de.alrefen.universalprotect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Watches the live action stream for players behaving abnormally.
 *
 * <p>Generic behaviours (spawner breaking, TNT placing, ...) are driven by {@link #RULES}.
 * Each {@link Rule} counts matching actions per player inside a sliding window and
 * alerts when the count crosses a threshold. A per-rule minimum ratio can additionally
 * require that the matching actions make up a share of all of that player's block
 * breaks in the window.
 *
 * <p>X-ray detection is separate: it gathers rare-ore breaks, groups them into veins
 * (spatial clusters) and checks how many blocks were mined per vein. Few blocks per
 * vein = ore-hunting.
 */
public final class AnomalyDetector {

    /** One detection: who, what, how serious, and where. */
    public record Alert(String player, String rule, int level, String summary,
                        String world, int x, int y, int z) {
        /** Chat colour for the level (1 = yellow, 2 = gold, 3 = red). */
        public String color() { return level >= 3 ? "red" : level == 2 ? "gold" : "yellow"; }
        /** Short severity label. */
        public String label() { return level >= 3 ? "HIGH" : level == 2 ? "MEDIUM" : "LOW"; }
    }

    /**
     * Platform-neutral view of the config. Paths are full keys such as
     * {@code detection.enabled}.
     */
    public interface ConfigReader {
        boolean bool(String path, boolean def);
        int integer(String path, int def);
        String string(String path, String def);
        /**
         * configure passes the same defaults that registerDefaults writes, and treats a null or
         * all-blank list as "use the built-in list".
         */
        List<String> list(String path);
    }

    /**
     * A simple rule: alert when a player performs {@code actions} on blocks whose id
     * contains a {@code match} entry, {@code threshold} times within {@code window},
     * optionally only if that accounts for at least {@code ratio}% of all the player's
     * block breaks in the window.
     */
    private static final class Rule {
        // identity and defaults (constant)
        final String id, verb;
        /**
         * observe only calls evaluate for a rule when the incoming action is in this set, and
         * evaluate counts only logged events whose action is in it.
         */
        final Set<String> actions;
        /**
         * With sumAmount a take logged as "diamond x64" with amount 64 adds 64 to the count
         * instead of 1.
         */
        final boolean sumAmount;       // sum amounts instead of counting entries (container loot)
        final List<String> defaultMatch, defaultExclude;
        final int defaultCount, defaultWindow, defaultRatio;
        final boolean defaultEnabled;
        // live values, overwritten on reload
        volatile boolean enabled = true;
        volatile int threshold;
        volatile long windowMs;
        volatile int ratio; // 0 = no ratio requirement
        volatile List<String> match = List.of(), exclude = List.of();

        /**
         * Stores only the defaults; the volatile live fields are filled in by configure.
         */
        Rule(String id, boolean on, String verb, Set<String> actions, boolean sumAmount,
             List<String> match, List<String> exclude, int count, int window, int ratio) {
            this.id = id; this.defaultEnabled = on; this.verb = verb; this.actions = actions;
            this.sumAmount = sumAmount;
            this.defaultMatch = match; this.defaultExclude = exclude;
            this.defaultCount = count; this.defaultWindow = window; this.defaultRatio = ratio;
        }
    }

    /**
     * One normalised action: name is lowercased with namespace and block state removed, and amount
     * is at least 1.
     */
    private record Ev(long time, String action, String name, int amount, String world, int x, int y, int z) {}

    /**
     * Per-player state: the rolling log of observed actions, block-break count buckets
     * (for x-ray density), and the recent rare-ore breaks.
     */
    private static final class Tracker {
        final ArrayDeque<Ev> events = new ArrayDeque<>();     // generic rules, time-evicted
        final ArrayDeque<Ev> ores = new ArrayDeque<>();       // rare-ore breaks, window-evicted
        final ArrayDeque<long[]> buckets = new ArrayDeque<>();// {bucketIndex, blockCount}, window-evicted
        long lastExplosive;                                   // last TNT/bed/anchor place, for xray grace
        long last;                                            // last activity, for memory cleanup
    }

    /** Config key prefix. */
    private static final String P = "detection.";
    /**
     * Matched by substring, so "diamond_ore" also covers names like "deepslate_diamond_ore".
     */
    private static final List<String> XRAY_MATCH = List.of("diamond_ore", "emerald_ore", "ancient_debris");
    // Ores in this list are ignored for x-ray shortly after the player placed an explosive.
    private static final List<String> XRAY_EXPLOSIVE_EXEMPT = List.of("ancient_debris");
    private static final long BUCKET_MS = 10_000; // block-timestamp resolution
    private static final int EVENT_CAP = 8000;    // per-player cap for the generic event log
    private static final int ORE_CAP = 400;       // rare-ore breaks tracked per player

    /** The built-in rules, overridable in config. */
    private static final List<Rule> RULES = List.of(
            new Rule("spawner-breaking", true, "broke %d spawners",
                    Set.of("broke"), false, List.of("spawner"), List.of(), 3, 600, 0),
            new Rule("tnt-placing", false, "placed %d TNT blocks",
                    Set.of("placed"), false, List.of("tnt"), List.of(), 40, 30, 0),
            new Rule("lava-placing", false, "placed lava %d times",
                    Set.of("placed"), false, List.of("lava"), List.of(), 15, 30, 0),
            new Rule("mass-breaking", false, "broke %d blocks",
                    Set.of("broke"), false, List.of(), List.of(), 3000, 10, 0),
            // Taking valuables out of containers; counts item amounts rather than entries.
            new Rule("container-looting", false, "took %d valuable items from containers",
                    Set.of("take"), true,
                    List.of("diamond", "netherite", "elytra", "shulker_box", "totem",
                            "enchanted_golden_apple", "beacon"), List.of(), 256, 60, 0));

    // x-ray:
    private volatile boolean xrayEnabled = true;
    private volatile int xrayMinVeins = 6;
    private volatile long xrayWindowMs = 1_200_000L;        // veins this recent count
    private volatile int xrayMaxBlocksPerVein = 40;         // higher = easier to trigger
    private volatile int xrayVeinRadius = 6;                // spatial gap merging ore breaks
    private volatile long xrayCooldownMs = 600_000L;
    private volatile long xrayExplosiveGraceMs = 600_000L;  // exempt ores ignored this long after an explosive
    private volatile List<String> xrayMatch = XRAY_MATCH;
    private volatile List<String> xrayExempt = XRAY_EXPLOSIVE_EXEMPT;

    // --- per-player state, guarded by synchronized (this) ---
    private final Map<String, Tracker> trackers = new HashMap<>();
    /**
     * Keyed "ruleId|who" or "xray|who". The value is {time of the last alert, matched count or
     * vein count at that alert}, used to suppress repeats.
     */
    private final Map<String, long[]> lastAlert = new HashMap<>();
    private volatile boolean enabled = true;
    private volatile long cooldownMs = 60_000L;
    /**
     * Placeholder until configure replaces it with the longest configured window.
     */
    private volatile long maxWindowMs = 300_000L;
    private volatile String webhook = "";
    private volatile java.util.function.Consumer<Alert> sink;
    /**
     * Built on first use by sendWebhook and reused afterwards.
     */
    private volatile java.net.http.HttpClient http;

    /** Registers all config defaults. */
    public static void registerDefaults(BiConsumer<String, Object> add) {
        // Keys and values here must stay in step with the defaults configure passes to the reader.
        add.accept(P + "enabled", true);
        add.accept(P + "cooldown-seconds", 60);
        add.accept(P + "discord-webhook", "");
        add.accept(P + "xray.enabled", true);
        add.accept(P + "xray.min-veins", 6);
        add.accept(P + "xray.window-seconds", 1200);
        add.accept(P + "xray.max-blocks-per-vein", 40);
        add.accept(P + "xray.vein-radius", 6);
        add.accept(P + "xray.cooldown-seconds", 600);
        add.accept(P + "xray.explosive-grace-seconds", 600);
        add.accept(P + "xray.match", new ArrayList<>(XRAY_MATCH));
        add.accept(P + "xray.explosive-exempt", new ArrayList<>(XRAY_EXPLOSIVE_EXEMPT));
        // min-ratio-percent and exclude keys are only registered for rules whose default ratio is
        // non-zero or whose default exclude list is non-empty.
        for (Rule r : RULES) {
            String k = P + r.id + ".";
            add.accept(k + "enabled", r.defaultEnabled);
            add.accept(k + "count", r.defaultCount);
            add.accept(k + "window-seconds", r.defaultWindow);
            if (r.defaultRatio > 0) add.accept(k + "min-ratio-percent", r.defaultRatio);
            add.accept(k + "match", new ArrayList<>(r.defaultMatch));
            if (!r.defaultExclude.isEmpty()) add.accept(k + "exclude", new ArrayList<>(r.defaultExclude));
        }
    }

    /** (Re)reads all values. Existing per-player state is kept across reloads. */
    public void configure(ConfigReader c) {
        enabled = c.bool(P + "enabled", true);
        // Negative seconds clamp to 0, which disables the cooldown. The multiplication is done in
        // long, so large second values do not overflow int.
        cooldownMs = Math.max(0, c.integer(P + "cooldown-seconds", 60)) * 1000L;
        String w = c.string(P + "discord-webhook", "");
        webhook = w == null ? "" : w.trim();
        long max = 1_000L; // lower bound for the longest window
        xrayEnabled = c.bool(P + "xray.enabled", true);
        // At least 2 veins are required, and the window is at least 30 s.
        xrayMinVeins = Math.max(2, c.integer(P + "xray.min-veins", 6));
        xrayWindowMs = Math.max(30, c.integer(P + "xray.window-seconds", 1200)) * 1000L;
        xrayMaxBlocksPerVein = Math.max(1, c.integer(P + "xray.max-blocks-per-vein", 40));
        xrayVeinRadius = Math.max(1, c.integer(P + "xray.vein-radius", 6));
        xrayCooldownMs = Math.max(0, c.integer(P + "xray.cooldown-seconds", 600)) * 1000L;
        xrayExplosiveGraceMs = Math.max(0, c.integer(P + "xray.explosive-grace-seconds", 600)) * 1000L;
        xrayMatch = lower(c.list(P + "xray.match"), XRAY_MATCH);
        xrayExempt = lower(c.list(P + "xray.explosive-exempt"), XRAY_EXPLOSIVE_EXEMPT);
        // The longest window includes the x-ray window, so with the defaults max becomes 1,200,000
        // ms, above every rule window (largest 600 s).
        max = Math.max(max, xrayWindowMs);
        for (Rule r : RULES) {
            String k = P + r.id + ".";
            r.enabled = c.bool(k + "enabled", r.defaultEnabled);
            r.threshold = Math.max(1, c.integer(k + "count", r.defaultCount));
            r.windowMs = Math.max(1, c.integer(k + "window-seconds", r.defaultWindow)) * 1000L;
            // The ratio is only read for rules whose default ratio is non-zero, clamped to 0–100;
            // every other rule keeps 0, meaning no ratio check.
            r.ratio = r.defaultRatio > 0
                    ? Math.max(0, Math.min(100, c.integer(k + "min-ratio-percent", r.defaultRatio))) : 0;
            r.match = lower(c.list(k + "match"), r.defaultMatch);
            r.exclude = lower(c.list(k + "exclude"), r.defaultExclude);
            max = Math.max(max, r.windowMs);
        }
        maxWindowMs = max; // per-player logs keep exactly the longest relevant window
    }

    /**
     * Trims, lowercases and drops blank entries, for example [" Diamond_Ore ", ""] becomes
     * ["diamond_ore"]. If nothing remains, the fallback list is returned unchanged rather than an
     * empty list.
     */
    private static List<String> lower(List<String> in, List<String> fallback) {
        List<String> out = new ArrayList<>();
        if (in != null) for (String s : in) if (s != null && !s.isBlank()) out.add(s.trim().toLowerCase(Locale.ROOT));
        return out.isEmpty() ? fallback : out;
    }

    public void setSink(java.util.function.Consumer<Alert> sink) { this.sink = sink; }

    /**
     * Feeds one action into the detector. Only block breaks, block placements and
     * container takes are interesting.
     */
    public void observe(LogEntry e) {
        // Returns early when detection is off. Entries whose player is missing, empty or starts
        // with '#' are ignored, as are entries with no action.
        if (!enabled || e == null) return;
        // Skip actions caused by commands.
        if (e.meta() != null && e.meta().startsWith("cmd:")) return;
        String player = e.player(), action = e.action();
        if (player == null || player.isEmpty() || player.charAt(0) == '#' || action == null) return;

        String raw = e.data() == null ? "" : e.data().toLowerCase(Locale.ROOT);
        String name;
        if ("broke".equals(action) || "placed".equals(action)) {
            // Only entries of type "block" count for breaks and places, and frame: data is
            // dropped.
            if (!"block".equals(e.type()) || raw.startsWith("frame:")) return; // skip item-frame content
            // Cuts block state and namespace, so "minecraft:oak_log[axis=y]" becomes "oak_log".
            int b = raw.indexOf('[');
            name = b >= 0 ? raw.substring(0, b) : raw;
            if (name.startsWith("minecraft:")) name = name.substring(10);
        } else if ("take".equals(action)) {
            // "diamond x12" becomes "diamond"; the quantity comes from e.amount(), not from this
            // text.
            int x = raw.lastIndexOf(" x");          // strip trailing " xN"
            name = x > 0 ? raw.substring(0, x) : raw;
        } else {
            return;
        }

        // State is keyed by the UUID when present and by the player name otherwise.
        String who = e.uuid() != null ? e.uuid() : player;
        // Amounts of 0 or less are raised to 1, so every event counts at least once.
        Ev ev = new Ev(e.time(), action, name, Math.max(1, e.amount()),
                e.world(), e.x(), e.y(), e.z());
        synchronized (this) {
            Tracker t = trackers.computeIfAbsent(who, k -> new Tracker());
            t.events.addLast(ev);
            t.last = ev.time();
            // Drops the oldest events while they are older than the longest window or the log
            // exceeds 8000 entries, whichever bites first.
            while (!t.events.isEmpty() && (t.events.peekFirst().time() < ev.time() - maxWindowMs
                    || t.events.size() > EVENT_CAP)) t.events.pollFirst();

            // The explosive time is recorded before trackBlock and the rules run, so later ore
            // breaks see the grace period.
            if ("placed".equals(action) && isExplosive(name)) t.lastExplosive = ev.time();
            if ("broke".equals(action)) trackBlock(t, ev, e, who);

            // Only rules whose action set and match list hit the new event are evaluated, so a
            // rule rescans the log only when its own kind of action arrives.
            for (Rule r : RULES) {
                if (r.enabled && r.actions.contains(action) && matches(r, name)) {
                    evaluate(r, who, t, e, ev.time());
                }
            }
            // Stale trackers and old alerts are only purged once more than 600 players are
            // tracked.
            if (trackers.size() > 600) cleanup(ev.time());
        }
    }

    /**
     * Substring and suffix checks on the normalised name: anything containing "tnt" or
     * "respawn_anchor", or ending in "_bed".
     */
    private static boolean isExplosive(String name) {
        return name.contains("tnt") || name.endsWith("_bed") || name.contains("respawn_anchor");
    }

    /**
     * Counts every block break into fixed time buckets (x-ray density) and, if
     * it is a rare ore, into the xray vein tracker.
     */
    private void trackBlock(Tracker t, Ev ev, LogEntry e, String who) {
        // Buckets are 10 s wide: a break at 123,456 ms lands in bucket 12 and increments it if it
        // is already the newest bucket.
        long key = ev.time() / BUCKET_MS;
        long[] last = t.buckets.peekLast();
        if (last != null && last[0] == key) last[1]++;
        else t.buckets.addLast(new long[]{key, 1});
        // With the 1,200,000 ms window and time 1,300,000, keep = 10 − 1 = 9, so buckets 9 and
        // newer stay.
        long keep = (ev.time() - xrayWindowMs) / BUCKET_MS - 1; // one spare bucket of slack
        while (!t.buckets.isEmpty() && t.buckets.peekFirst()[0] < keep) t.buckets.pollFirst();

        if (!xrayEnabled) return;
        boolean rare = false;
        // A break is "rare" when its name contains any xray match entry.
        for (String m : xrayMatch) if (ev.name().contains(m)) { rare = true; break; }
        if (!rare) return;
        // Exempt ores are skipped shortly after the player placed an explosive.
        for (String x : xrayExempt)
            if (ev.name().contains(x) && ev.time() - t.lastExplosive < xrayExplosiveGraceMs) return;
        // Ore breaks are trimmed to the x-ray window and to at most 400 entries before evaluation.
        t.ores.addLast(ev);
        while (!t.ores.isEmpty() && (t.ores.peekFirst().time() < ev.time() - xrayWindowMs
                || t.ores.size() > ORE_CAP)) t.ores.pollFirst();
        evaluateXray(t, who, e, ev.time());
    }

    // ---- x-ray vein analysis ----

    private static int find(int[] p, int i) {
        // Union-find root lookup with path halving: each step points a node at its grandparent,
        // which shortens later lookups.
        while (p[i] != i) { p[i] = p[p[i]]; i = p[i]; }
        return i;
    }

    /**
     * Clusters the recent ore breaks into veins (connected components under the
     * {@code xrayVeinRadius} gap) and alerts when many veins were mined out with only
     * a handful of blocks each.
     */
    private void evaluateXray(Tracker t, String who, LogEntry e, long now) {
        // Re-clusters all retained ore breaks on every new one. The pairwise loop costs O(n²),
        // bounded by ORE_CAP.
        int n = t.ores.size();
        // Fewer breaks than the required vein count can never form enough veins.
        if (n < xrayMinVeins) return;
        List<Ev> list = new ArrayList<>(t.ores);
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;
        int r = xrayVeinRadius;
        for (int i = 0; i < n; i++) {
            Ev a = list.get(i);
            for (int j = i + 1; j < n; j++) {
                Ev b = list.get(j);
                // Two breaks join the same vein when they are in the same world and within the
                // radius on every axis. With radius 6, (0,12,0) and (5,10,-6) join, and because
                // links are transitive, chains can span further.
                if (Objects.equals(a.world(), b.world())
                        && Math.abs(a.x() - b.x()) <= r
                        && Math.abs(a.y() - b.y()) <= r
                        && Math.abs(a.z() - b.z()) <= r) {
                    int ra = find(parent, i), rb = find(parent, j);
                    if (ra != rb) parent[ra] = rb;
                }
            }
        }
        int veins = 0;
        // Each remaining root is one vein.
        for (int i = 0; i < n; i++) if (find(parent, i) == i) veins++;
        if (veins < xrayMinVeins) return;

        // Blocks mined inside the same window = what the veins cost.
        long from = now - xrayWindowMs;
        long blocks = 0;
        // A bucket counts if any part of it overlaps the window, so up to one extra bucket (10 s)
        // of breaks may be included.
        for (long[] b : t.buckets) if ((b[0] + 1) * BUCKET_MS > from) blocks += b[1];
        // Integer division: 180 blocks over 6 veins gives 30, which passes the default limit of
        // 40.
        long perVein = blocks / veins;
        if (perVein > xrayMaxBlocksPerVein) return; // too many blocks mined per vein

        // With the defaults, 12 veins raise the level to 2, and 13 blocks per vein (13×3 = 39 ≤
        // 40) raise it to 3.
        int level = 1;
        if (veins >= xrayMinVeins * 2) level++;
        if (perVein * 3 <= xrayMaxBlocksPerVein) level++; // mined almost no filler at all

        String key = "xray|" + who;
        long[] prev = lastAlert.get(key);
        // Within the cooldown a new alert is only let through once the vein count has at least
        // doubled, for example from 6 to 12.
        if (prev != null && now - prev[0] < xrayCooldownMs && veins < prev[1] * 2) return;
        lastAlert.put(key, new long[]{now, veins});

        // The summary lists up to three ore names by break count and the time span since the
        // oldest retained break.
        Map<String, Long> parts = new HashMap<>();
        long oldest = now;
        for (Ev v : list) { parts.merge(v.name(), 1L, Long::sum); oldest = Math.min(oldest, v.time()); }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(parts.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        StringBuilder sb = new StringBuilder("found ").append(veins).append(" separate rare ore veins (");
        for (int i = 0; i < Math.min(3, sorted.size()); i++) {
            if (i > 0) sb.append(", ");
            sb.append(sorted.get(i).getValue()).append("x ")
                    .append(sorted.get(i).getKey().replace('_', ' '));
        }
        long secs = Math.max(1, (now - oldest) / 1000);
        // Spans of 120 s or more are shown in whole minutes.
        sb.append(") in ").append(secs >= 120 ? secs / 60 + "m" : secs + "s");
        sb.append(", only ").append(perVein).append(" blocks mined per vein");
        fire(new Alert(e.player(), "xray", Math.min(3, level), sb.toString(),
                e.world(), e.x(), e.y(), e.z()));
    }

    /**
     * Excludes win over matches, and an empty match list matches every name (as mass-breaking
     * uses).
     */
    private static boolean matches(Rule r, String name) {
        for (String x : r.exclude) if (name.contains(x)) return false;
        List<String> m = r.match;
        if (m.isEmpty()) return true;
        for (String s : m) if (name.contains(s)) return true;
        return false;
    }

    /**
     * Counts matching events inside the rule window and the player's total block
     * breaks in the same window. Fires when the count crosses the threshold and
     * (if configured) the matching action makes up at least the ratio of all breaks.
     */
    private void evaluate(Rule r, String who, Tracker t, LogEntry e, long now) {
        // Walks the log newest first and stops at the first event older than the window, which
        // relies on events being appended in time order.
        long from = now - r.windowMs;
        long matched = 0, total = 0, oldest = now;
        Map<String, Long> parts = new HashMap<>();
        java.util.Iterator<Ev> it = t.events.descendingIterator(); // newest first
        while (it.hasNext()) {
            Ev v = it.next();
            if (v.time() < from) break;
            // total counts every break in the window, matching or not, as the ratio's denominator.
            if ("broke".equals(v.action())) total++;
            if (r.actions.contains(v.action()) && matches(r, v.name())) {
                long w = r.sumAmount ? v.amount() : 1;
                matched += w;
                oldest = Math.min(oldest, v.time());
                parts.merge(v.name(), w, Long::sum);
            }
        }
        if (matched < r.threshold) return;
        // With no breaks at all the ratio counts as 100%; otherwise it is capped at 100. For
        // example, 30 matched of 120 breaks gives 25.
        long pct = total == 0 ? 100 : Math.min(100, matched * 100 / total);
        // A rule with a ratio still fires below that ratio once the count reaches three times its
        // threshold.
        if (r.ratio > 0 && pct < r.ratio && matched < r.threshold * 3) return;

        // With threshold 3: 6 matches give level 2 and 12 give level 3. With a ratio, pct ≥ 40 or
        // ≥ 60 can raise the level further.
        int level = matched >= r.threshold * 4 ? 3 : matched >= r.threshold * 2 ? 2 : 1;
        if (r.ratio > 0) level = Math.max(level, pct >= 60 ? 3 : pct >= 40 ? 2 : 1);

        String key = r.id + "|" + who;
        long[] prev = lastAlert.get(key);
        // Inside the cooldown a repeat alert needs at least double the previously reported count.
        if (prev != null && now - prev[0] < cooldownMs && matched < prev[1] * 2) return;
        lastAlert.put(key, new long[]{now, matched});

        // The rule's verb template receives the count through its single %d.
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, r.verb, matched));
        // The per-name breakdown is only added when more than one distinct name matched.
        if (parts.size() > 1) {
            List<Map.Entry<String, Long>> sorted = new ArrayList<>(parts.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            sb.append(" (");
            for (int i = 0; i < Math.min(3, sorted.size()); i++) {
                if (i > 0) sb.append(", ");
                sb.append(sorted.get(i).getValue()).append("x ")
                        .append(sorted.get(i).getKey().replace('_', ' '));
            }
            sb.append(')');
        }
        sb.append(" in ").append(Math.max(1, (now - oldest) / 1000)).append("s");
        if (r.ratio > 0) sb.append(", ").append(pct).append("% of ").append(total).append(" blocks");

        fire(new Alert(e.player(), r.id, level, sb.toString(), e.world(), e.x(), e.y(), e.z()));
    }

    private void cleanup(long now) {
        // Drops trackers idle for more than twice the longest window, and cooldown entries older
        // than one hour, after which that player's cooldown starts fresh.
        trackers.values().removeIf(t -> now - t.last > maxWindowMs * 2);
        lastAlert.values().removeIf(a -> now - a[0] > 3_600_000L);
    }

    /**
     * The sink is read once into a local, and any exception it throws is swallowed, so a failing
     * sink cannot break observe while the lock is held. The webhook is sent asynchronously.
     */
    private void fire(Alert a) {
        java.util.function.Consumer<Alert> s = sink;
        if (s != null) try { s.accept(a); } catch (Throwable ignored) {}
        sendWebhook(a);
    }

    /**
     * POSTs the alert to the configured Discord webhook asynchronously. Failures are
     * ignored.
     */
    private void sendWebhook(Alert a) {
        String url = webhook;
        if (url.isEmpty() || !url.startsWith("https://")) return;
        try {
            java.net.http.HttpClient c = http;
            if (c == null) {
                http = c = java.net.http.HttpClient.newBuilder()
                        .connectTimeout(java.time.Duration.ofSeconds(5)).build();
            }
            String text = "\u26a0 [" + a.label() + "] **" + a.player() + "** " + a.summary()
                    + " (" + a.world() + " " + a.x() + " " + a.y() + " " + a.z() + ")";
            // The empty "parse" list asks the service not to resolve any mentions contained in the
            // player name or summary.
            String body = "{\"content\":\"" + json(text) + "\",\"allowed_mentions\":{\"parse\":[]}}";
            java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
                    .timeout(java.time.Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build();
            // Fire-and-forget: the response body is discarded and the call does not wait for
            // completion.
            c.sendAsync(req, java.net.http.HttpResponse.BodyHandlers.discarding());
        } catch (Throwable ignored) { /* webhook is best-effort */ }
    }

    /** Escapes a string for embedding in a JSON string literal. */
    private static String json(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.toString();
    }
}
