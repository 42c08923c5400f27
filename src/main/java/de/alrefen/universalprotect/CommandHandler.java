/*
 * Implements the /up command and its tab completion: querying the change log, paging results,
 * rolling back, restoring, purging, migrating the database and toggling per-player modes.
 * onCommand checks the use permission, lower-cases the first argument and maps its alias to a
 * subcommand name, then dispatches. The query subcommands parse arguments with
 * ParamUtils.parseArgs, check them in validate, build a Query with the configured line limits and
 * hand it to the database manager or the rollback component. onTabComplete narrows keys and tags
 * by subcommand and permission, skips those already typed and proposes values per key, caching
 * material and entity names in static fields.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Main command with tab completion: {@code /up [sub] [params]}
 * with short ({@code t:30m,r:10,a:block,u:Steve}) and long keys possible.
 *
 * <pre>
 *   /up lookup [u:Steve] [t:30m] [r:10] [a:+block] [i:dia,iron] [e:...] [f:...] [p:1]
 *   /up near                 — lookup with radius 5 at the own location
 *   /up page [n[:lines]]     — other page of the last lookup of the sender
 *   /up rollback [params]    — roll back changes (needs t:, #preview possible)
 *   /up restore [params]     — re-apply rolled back changes
 *   /up apply /up cancel     — confirm or discard a #preview
 *   /up undo                 — revert the last rollback/restore of the sender
 *   /up purge t:30d [#optimize]
 *   /up inspect (i)          — Toggle inspector
 *   /up tp <w> <x> <y> <z>   — Teleport for inspector jumps
 *   /up migrate-db <type> [--full-validation]
 *   /up alerts | reload | consumer | status | stats
 * </pre>
 */
public final class CommandHandler implements CommandExecutor, TabCompleter {

    /**
     * Checked first by both onCommand and onTabComplete; without it nothing runs and completion
     * returns an empty list.
     */
    private static final String PERM_USE = "universalprotect.use";
    private static final String PERM_ADMIN = "universalprotect.admin";

    /** Page number with optional lines per page ({@code 2} or {@code 2:10}). */
    private static final Pattern PAGE_ARG = Pattern.compile("(\\d+)(?::(\\d+))?");

    // Keys and tags offered per subcommand (Tab completion).
    private static final List<String> KEYS_LOOKUP = List.of(
            "u:", "t:", "r:", "a:", "i:", "e:", "f:", "p:",
            "user:", "time:", "radius:", "action:", "include:", "exclude:", "filter:", "page:");
    /**
     * Completion only proposes values for a key listed here, so leaving f: and p: out also
     * suppresses their value suggestions under rollback and restore.
     */
    private static final List<String> KEYS_ROLLBACK = List.of(
            "u:", "t:", "r:", "a:", "i:", "e:",
            "user:", "time:", "radius:", "action:", "include:", "exclude:");
    /**
     * Purge accepts the same filter keys as rollback but in a different order, and that order is
     * the order of suggestions.
     */
    private static final List<String> KEYS_PURGE = List.of(
            "t:", "r:", "a:", "i:", "e:", "u:",
            "time:", "radius:", "action:", "include:", "exclude:", "user:");
    /**
     * Completion compares lower-cased earlier arguments against these entries, so the entries must
     * stay lower-case to be recognised as used.
     */
    private static final List<String> TAGS_LOOKUP = List.of("#count", "#summary", "#verbose", "#silent");
    private static final List<String> TAGS_ROLLBACK = List.of("#preview", "#verbose", "#silent");
    private static final List<String> TAGS_PURGE = List.of("#optimize", "#silent");

    /**
     * Offered to anyone with the use permission; ADMIN_SUBS are appended only for admins. "tp" is
     * in neither list, so it is never proposed.
     */
    private static final List<String> USER_SUBS =
            List.of("help", "inspect", "lookup", "near", "page", "stats", "status");
    private static final List<String> ADMIN_SUBS =
            List.of("rollback", "restore", "apply", "cancel", "undo", "purge", "alerts", "reload", "consumer",
                    "migrate-db");

    /** Cached, sorted material and entity name lists for completion. */
    private static volatile List<String> MATERIALS;
    /**
     * Filled lazily on first use. Two concurrent first calls may each build a list, and whichever
     * write comes last is kept; both lists hold the same names.
     */
    private static volatile List<String> ENTITIES;

    /**
     * Provides settings, the database manager, the rollback and migrator components and the alert
     * and inspector player sets.
     */
    private final UniversalProtect plugin;

    public CommandHandler(final UniversalProtect plugin) {
        this.plugin = plugin;
    }

    private static void msg(final CommandSender s, final String text) {
        Msg.send(s, text);
    }

    /**
     * On failure the error is already sent, so callers only need to return.
     */
    private boolean requireAdmin(final CommandSender s) {
        if (s.hasPermission(PERM_ADMIN)) {
            return true;
        }
        Msg.err(s, "You don't have permission for this.");
        return false;
    }

    /**
     * Console and command blocks fail here with a message; callers stop on false.
     */
    private static boolean requirePlayer(final CommandSender s) {
        if (s instanceof Player) {
            return true;
        }
        Msg.err(s, "This command can only be used by players.");
        return false;
    }

    /** Maps short aliases to the full subcommand name ({@code /up l ...}). */
    private static String canonicalSub(final String s) {
        // Called by both onCommand and onTabComplete with already lower-cased input. Unknown
        // strings pass through unchanged, so they reach the default branch of the dispatch switch,
        // which shows help.
        final String result;
        switch (s) {
            case "l" -> result = "lookup";
            case "i" -> result = "inspect";
            case "rb" -> result = "rollback";
            case "rs" -> result = "restore";
            case "p" -> result = "page";
            case "migrate", "migratedb" -> result = "migrate-db";
            default -> result = s;
        }
        return result;
    }

    /**
     * Validates the t:, r:, a: and f: parameters. Sends an error message and returns
     * {@code false} if one of them is invalid.
     */
    private boolean validate(final CommandSender s, final Map<String, String> params, final boolean requireTime) {
        // The time format is checked before the requirement, so a malformed t: reports the format
        // error rather than a missing time.
        if (params.containsKey("t") && ParamUtils.parseTime(params.get("t")) < 0) {
            Msg.err(s, "Invalid time. Use e.g. t:30m, t:2h, t:1d, t:1w or t:1d12h");
            return false;
        }
        if (requireTime && !params.containsKey("t")) {
            Msg.err(s, "This action requires a time parameter (e.g. t:1h)");
            return false;
        }

        // A radius not starting with "#" must be a non-negative integer. A negative value such as
        // r:-3 is turned into a NumberFormatException on purpose, so it gets the same message as
        // r:abc.
        final String r = params.get("r");
        if (r != null && !r.startsWith("#")) {
            try {
                if (Integer.parseInt(r.trim()) < 0) {
                    throw new NumberFormatException();
                }
            } catch (final NumberFormatException e) {
                Msg.err(s, "Invalid radius. Use r:10 or r:#global / r:#world_name");
                return false;
            }
            // A numeric radius needs a location, which the console doesn't have.
            if (!(s instanceof Player)) {
                Msg.err(s, "From the console use r:#global or r:#<world> instead of a numeric radius.");
                return false;
            }
        }
        // "r:#world,#nether" splits into "#world" and "#nether", each stripped of "#". Empty
        // names, as in "r:#", are skipped, and "global" is accepted in any case.
        if (r != null && r.startsWith("#")) {
            for (final String w : r.split(",")) {
                final String name = w.replace("#", "").trim();
                if (!name.isEmpty() && !name.equalsIgnoreCase("global") && Bukkit.getWorld(name) == null) {
                    Msg.err(s, "World <white>" + Msg.esc(name) + "</white> is not loaded.");
                    return false;
                }
            }
        }

        // Every action produced by expanding a: must be a known action; a null expansion skips
        // this check entirely.
        final String a = params.get("a");
        if (a != null) {
            final Set<String> acts = Actions.expandAll(a);
            if (acts != null) {
                for (final String act : acts) {
                    if (!Actions.ALL.contains(act)) {
                        Msg.err(s, "Unknown action <white>" + Msg.esc(act) + "</white>. Try a:block, a:container, a:inventory, a:item, a:kill, a:spawn, a:chat, a:command, a:sign, a:session, a:username");
                        return false;
                    }
                }
            }
        }
        // a is passed even when null. The filter is accepted only when the expansion is non-null,
        // non-empty and every action is a text action.
        if (params.containsKey("f")) {
            final Set<String> acts = Actions.expandAll(a);
            final boolean ok = acts != null && !acts.isEmpty() && Actions.TEXT.containsAll(acts);
            if (!ok) {
                Msg.err(s, "The filter parameter (f:) can only be combined with a:chat, a:command or a:sign.");
                return false;
            }
        }
        return true;
    }

    /** Builds a query from the parameters using the configured line limits. */
    private Query lookupQuery(final CommandSender s, final Map<String, String> p, final String defaultRadius, final String type) {
        // The caller picks the default radius: "5" for near, "#global" for lookup and purge, "10"
        // for rollback and restore. The type argument is null at every call here.
        return Query.from(s, p, defaultRadius, type,
                plugin.settings().defaultLines(), plugin.settings().maxLines());
    }

    @Override
    public boolean onCommand(@NotNull final CommandSender sender, @NotNull final Command command, @NotNull final String label, @NotNull final String[] args) {
        // Returns true even on refusal so Bukkit does not also print the command's usage text.
        if (!sender.hasPermission(PERM_USE)) {
            Msg.err(sender, "You don't have permission.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Fetched once for all branches, including those that never use it.
        final DatabaseManager db = plugin.db();
        // Lower-casing with Locale.ROOT keeps matching independent of the server's default locale.
        final String sub = canonicalSub(args[0].toLowerCase(Locale.ROOT));

        switch (sub) {
            case "help" -> sendHelp(sender);

            case "status" -> {
                Msg.header(sender, "Status");
                Msg.kv(sender, "Version", plugin.getPluginMeta().getVersion());
                // Shows the database type id and, while a migration runs, a grey "(migrating)"
                // marker.
                Msg.kv(sender, "Database", db.type().id() + (db.isMigrating() ? " <gray>(migrating)</gray>" : ""));
                Msg.kv(sender, "Logging", plugin.isConsumerActive() ? "<green>Active</green>" : "<red>Paused</red>");
                Msg.footer(sender);
            }
            case "stats" -> db.stats(sender);

            case "consumer" -> {
                if (!requireAdmin(sender)) return true;
                // Flips the plugin-wide logging flag and reports the new state read back from the
                // plugin.
                plugin.setConsumerActive(!plugin.isConsumerActive());
                msg(sender, "Logging: " + (plugin.isConsumerActive() ? "<green>Resumed</green>" : "<red>Paused</red>"));
            }
            case "reload" -> {
                if (!requireAdmin(sender)) return true;
                plugin.reload();
                Msg.ok(sender, "Configuration, per-world files and blacklist reloaded.");
            }
            case "alerts" -> {
                if (!requireAdmin(sender) || !requirePlayer(sender)) return true;
                final Player p = (Player) sender;
                // remove returns true only if the player was in the set, so one call both tests
                // and disables; otherwise the player is added.
                if (plugin.getAlertPlayers().remove(p.getUniqueId())) {
                    msg(p, "Ore alerts <red>disabled</red>.");
                } else {
                    plugin.getAlertPlayers().add(p.getUniqueId());
                    msg(p, "Ore alerts <green>enabled</green>. Configure blocks in config.yml.");
                }
            }
            case "undo" -> {
                // undo, apply and cancel only need admin permission and also work from the
                // console.
                if (requireAdmin(sender)) plugin.rollback().undo(sender);
            }
            case "apply" -> {
                if (requireAdmin(sender)) plugin.rollback().apply(sender);
            }
            case "cancel" -> {
                if (requireAdmin(sender)) plugin.rollback().cancel(sender);
            }
            case "tp" -> {
                // Too few arguments, or a non-numeric coordinate, end the command without any
                // message. Teleporting anywhere is for admins only.
                if (args.length < 5 || !requirePlayer(sender) || !requireAdmin(sender)) return true;
                try {
                    final World w = Bukkit.getWorld(args[1]);
                    if (w != null) {
                        ((Player) sender).teleportAsync(new Location(w, Integer.parseInt(args[2]) + 0.5, Integer.parseInt(args[3]), Integer.parseInt(args[4]) + 0.5));
                    } else {
                        Msg.err(sender, "World not found.");
                    }
                } catch (final NumberFormatException ignored) {
                }
            }
            case "inspect" -> {
                if (!requirePlayer(sender)) return true;
                final Player p = (Player) sender;
                // Same toggle pattern as alerts, but without an admin check: every player with the
                // use permission may inspect.
                if (plugin.getInspectingPlayers().remove(p.getUniqueId())) {
                    msg(p, "Inspector <red>disabled</red>.");
                } else {
                    plugin.getInspectingPlayers().add(p.getUniqueId());
                    msg(p, "Inspector <green>enabled</green>. Left-click: block, right-click: placed position.");
                }
            }
            case "page" -> {
                // Paging reuses the sender's last stored query, so a lookup must have run earlier.
                final Query last = db.getLastQuery(sender);
                if (last == null) {
                    Msg.err(sender, "No previous lookup. Use /up lookup first.");
                    return true;
                }
                // Without an argument the next page keeps the line count: after page 2 with 10
                // lines, "/up page" shows page 3 with 10 lines. With an argument the page is at
                // least 1 and lines are clamped to 1..maxLines, so with maxLines 50, "5:200" gives
                // page 5 with 50 lines and "0:0" gives page 1 with 1 line.
                int pg = last.page + 1;
                int lines = last.lines;
                if (args.length > 1) {
                    final Matcher m = PAGE_ARG.matcher(args[1]);
                    if (!m.matches()) {
                        Msg.err(sender, "Usage: /up page [number[:lines]]");
                        return true;
                    }
                    pg = Math.max(1, Integer.parseInt(m.group(1)));
                    if (m.group(2) != null) {
                        lines = Math.max(1, Math.min(plugin.settings().maxLines(), Integer.parseInt(m.group(2))));
                    }
                }
                // Runs a lookup on a copy of the last query with the new page and line count.
                db.lookup(sender, last.withPage(pg, lines));
            }
            case "near" -> {
                if (!requirePlayer(sender)) return true;
                // Copied into a HashMap so defaults can be added with putIfAbsent. r:5 and
                // a:inspect apply only when the player gave no radius or action.
                final Map<String, String> p = new HashMap<>(ParamUtils.parseArgs(args));
                p.putIfAbsent("r", "5");
                p.putIfAbsent("a", "inspect");
                if (!validate(sender, p, false)) return true;
                db.lookup(sender, lookupQuery(sender, p, "5", null));
            }
            case "lookup" -> {
                // Unlike near, lookup works from the console; its default radius is "#global".
                final Map<String, String> p = ParamUtils.parseArgs(args);
                if (!validate(sender, p, false)) return true;
                db.lookup(sender, lookupQuery(sender, p, "#global", null));
            }
            // Both share one path; the boolean passed to start is true only for restore. validate
            // is called with requireTime set, so both need t:.
            case "rollback", "restore" -> {
                if (!requireAdmin(sender)) return true;
                final Map<String, String> p = ParamUtils.parseArgs(args);
                if (!validate(sender, p, true)) return true;
                // The console has no location, so it must name the area explicitly.
                if (!(sender instanceof Player) && !p.containsKey("r")) {
                    Msg.err(sender, "From the console you must specify the area, e.g. r:#world or r:#global.");
                    return true;
                }
                // A player without r: falls back to radius 10 around their own location.
                plugin.rollback().start(sender, lookupQuery(sender, p, "10", null), sub.equals("restore"));
            }
            case "purge" -> {
                if (!requireAdmin(sender)) return true;
                purge(sender, args);
            }
            case "migrate-db" -> {
                if (!requireAdmin(sender)) return true;
                // The migration may only be started from the console.
                if (sender instanceof Player) {
                    Msg.err(sender, "The database migration can only be started from the console.");
                    return true;
                }
                // Shows the usage line when no type is given or DbType.parse returns null for it.
                final DbType target = args.length > 1 ? DbType.parse(args[1]) : null;
                if (target == null) {
                    Msg.err(sender, "Usage: /up migrate-db <sqlite|mysql|duckdb|clickhouse> [--full-validation]");
                    return true;
                }
                // Reads the flag from the "tags" entry produced by parseArgs, defaulting to an
                // empty string when no tags were given.
                final boolean full = ParamUtils.parseArgs(args).getOrDefault("tags", "").contains("#full-validation");
                plugin.migrator().start(sender, target, full);
            }
            // Unknown subcommands show help instead of an error.
            default -> sendHelp(sender);
        }
        // Every handled path returns true, so Bukkit never shows the usage text from the plugin
        // description.
        return true;
    }

    /**
     * /up purge t:<time> [r:...] [i:...] [a:...] [u:...] [#optimize] [#silent].
     * Needs t: (at least 24h) or #optimize.
     */
    private void purge(final CommandSender sender, final String[] args) {
        // Tags arrive as one comma-joined string. Without tags the set holds just an empty string,
        // and neither flag is set.
        final Map<String, String> p = ParamUtils.parseArgs(args);
        final Set<String> tags = new HashSet<>(Arrays.asList(p.getOrDefault("tags", "").split(",")));
        final boolean optimize = tags.contains("#optimize");
        final boolean silent = tags.contains("#silent");
        final boolean hasTime = p.containsKey("t");
        // Without t: only "/up purge #optimize" is accepted.
        if (!hasTime && !optimize) {
            Msg.err(sender, "Usage: /up purge t:<time> [r:<radius|#world>] [i:<block>] [a:kill e:<entity>] [#optimize]  —  or just /up purge #optimize");
            return;
        }
        // The time requirement follows hasTime, so "/up purge #optimize" passes without t:.
        if (!validate(sender, p, hasTime)) return;

        final Query q = lookupQuery(sender, p, "#global", null);
        // since = 0 removes the lower bound. With t:, until = now minus the duration, so only
        // older entries match. Example: t:30d is 2,592,000,000 ms, so everything older than 30
        // days matches. 86,400,000 ms is 24 hours, so t:12h is rejected.
        q.since = 0;
        if (hasTime) {
            final long time = ParamUtils.parseTime(p.get("t"));
            if (time < 86_400_000L) {
                Msg.err(sender, "Purge must keep at least 24 hours (t:1d or more).");
                return;
            }
            q.until = System.currentTimeMillis() - time;
        } else {
            q.until = 0; // #optimize only, no time cutoff
        }
        // For kill/spawn, e: names the entity to purge, so it is used as the include filter.
        if (q.actions != null && (q.actions.contains("kill") || q.actions.contains("spawn"))
                && q.include.isEmpty() && !q.exclude.isEmpty()) {
            // Moves the e: list into include and clears exclude, so the query targets exactly the
            // named entities instead of all others.
            q.include = q.exclude;
            q.exclude = List.of();
        }
        // The optimize and silent flags go to the database purge alongside the query.
        plugin.db().purge(sender, q, optimize, silent);
    }

    // ------------------------------------------------------------------
    // Help and completion
    // ------------------------------------------------------------------

    private void sendHelp(final CommandSender p) {
        // Admin lines are listed only to senders with admin permission; the parameter, tag and
        // action legend is shown to everyone.
        Msg.header(p, "Help");
        help(p, "/up inspect (i)", "Toggle the inspector");
        help(p, "/up lookup (l) <params>", "Search the log, e.g. /up l u:Steve t:1d a:+block r:20");
        help(p, "/up lookup 2:10", "Page 2 with 10 lines per page");
        help(p, "/up near", "Lookup within radius 5");
        help(p, "/up page [n[:lines]]", "Other page of the last lookup");
        help(p, "/up stats | status", "Database statistics / status");
        if (p.hasPermission(PERM_ADMIN)) {
            help(p, "/up rollback (rb) <params>", "Roll back (needs t:), add #preview first");
            help(p, "/up restore (rs) <params>", "Re-apply rolled back changes");
            help(p, "/up apply | cancel", "Confirm or discard a #preview");
            help(p, "/up undo", "Revert the last rollback/restore");
            help(p, "/up purge t:30d [#optimize]", "Delete old data (r:, i:, a:kill e: possible)");
            help(p, "/up migrate-db <type> [--full-validation]", "Console: migrate to sqlite/mysql/duckdb/clickhouse");
            help(p, "/up alerts | reload | consumer", "Ore alerts / reload config / pause logging");
        }
        Msg.raw(p, "");
        Msg.raw(p, " <gray>Params:</gray> <white>u:|user:  t:|time:  r:|radius:  a:|action:  i:|include:  e:|exclude:  f:|filter:  p:|page:</white>");
        Msg.raw(p, " <gray>Tags:</gray> <white>#preview #count #summary #verbose #silent #optimize</white>");
        Msg.raw(p, " <gray>Actions:</gray> <white>block +block -block chat click command sign container inventory item kill spawn session username</white>");
        Msg.footer(p);
    }

    private static void help(final CommandSender to, final String cmd, final String desc) {
        // Both texts go through Msg.esc before being wrapped in colour tags, so characters in the
        // command text are not read as markup.
        Msg.raw(to, " <green>" + Msg.esc(cmd) + "</green> <dark_gray>»</dark_gray> <gray>" + Msg.esc(desc) + "</gray>");
    }

    private static List<String> materials() {
        // Leaves out LEGACY_ materials and air, lower-cases the names and sorts them
        // alphabetically.
        List<String> m = MATERIALS;
        if (m == null) {
            final var l = new ArrayList<String>();
            for (final Material mat : Material.values()) {
                if (!mat.name().startsWith("LEGACY_") && !mat.isAir()) {
                    l.add(mat.name().toLowerCase(Locale.ROOT));
                }
            }
            Collections.sort(l);
            m = MATERIALS = l;
        }
        return m;
    }

    private static List<String> entities() {
        List<String> m = ENTITIES;
        if (m == null) {
            final var l = new ArrayList<String>();
            for (final EntityType t : EntityType.values()) {
                // EntityType.UNKNOWN is the only entity type left out.
                if (t != EntityType.UNKNOWN) l.add(t.name().toLowerCase(Locale.ROOT));
            }
            Collections.sort(l);
            m = ENTITIES = l;
        }
        return m;
    }

    /** Online players plus known usernames, so that u: also completes when the person is offline. */
    private List<String> userOptions() {
        // The LinkedHashSet keeps online players first and drops known names that exactly match an
        // online name.
        final var s = new LinkedHashSet<String>();
        for (final Player p : Bukkit.getOnlinePlayers()) s.add(p.getName());
        s.addAll(plugin.db().getKnownUsers());
        return new ArrayList<>(s);
    }

    /** Value proposals for completion depending on key (after ':' or ','). */
    private List<String> valueOptions(final String key, final String sub) {
        // sub is already canonical. Only a: changes with the subcommand, and keys without a list
        // return an empty one.
        return switch (key) {
            case "u:" -> userOptions();
            case "r:" -> {
                // Fixed radii come first, then one "#name" entry per loaded world.
                final var l = new ArrayList<>(List.of("5", "10", "25", "50", "100", "#global"));
                for (final World w : Bukkit.getWorlds()) l.add("#" + w.getName());
                yield l;
            }
            case "a:" -> sub.equals("rollback") || sub.equals("restore")
                    ? List.of("+block", "-block", "block", "container", "+container", "-container",
                    "inventory", "+inventory", "-inventory", "kill", "spawn")
                    : Actions.USER_NAMES;
            case "i:", "e:" -> {
                // i: and e: share one list: sorted materials followed by sorted entities, not
                // merged into a single order.
                final var l = new ArrayList<>(materials());
                l.addAll(entities());
                yield l;
            }
            case "p:" -> List.of("1", "2", "3", "4", "5", "1:10", "1:25");
            default -> List.of();
        };
    }

    /** Canonical key with ':' (e.g. "user:" -> "u:"). */
    private static String canonicalWithColon(final String key) {
        // Strips every colon, maps the bare key through canonicalKey and appends one colon, e.g.
        // "user:" becomes "u:".
        return ParamUtils.canonicalKey(key.replace(":", "")) + ":";
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    /**
     * Differentiated completion:
     * <ul>
     *   <li>Subcommands depending on the permission</li>
     *   <li>Keys depending on the subcommand (rollback and purge without f: and p:)</li>
     *   <li>no duplicate keys or tags (already given in earlier arguments)</li>
     *   <li>value lists depending on the key (u: online players plus
     *       known usernames, a: depending on sub, r: with #worlds,
     *       i:/e: with materials and entities)</li>
     *   <li>multiple values use a comma ("i:dia,iron,br")</li>
     * </ul>
     */
    @Override
    public List<String> onTabComplete(@NotNull final CommandSender sender, @NotNull final Command command, @NotNull final String alias, @NotNull final String[] args) {
        if (!sender.hasPermission(PERM_USE)) {
            return List.of();
        }
        // The word being typed; after a trailing space Bukkit passes an empty string here, which
        // matches every prefix.
        final String last = args[args.length - 1];
        final String lastLower = last.toLowerCase(Locale.ROOT);
        // The first word is completed by prefix against the subcommands this sender may use.
        if (args.length == 1) {
            final var subs = new ArrayList<>(USER_SUBS);
            if (sender.hasPermission(PERM_ADMIN)) {
                subs.addAll(ADMIN_SUBS);
            }
            final var out = new ArrayList<String>();
            for (final String s : subs) {
                if (s.startsWith(lastLower)) out.add(s);
            }
            return out;
        }
        final String sub = canonicalSub(args[0].toLowerCase(Locale.ROOT));

        // /up migrate-db <type> [--full-validation]: fixed values instead of query parameters.
        if (sub.equals("migrate-db") && sender.hasPermission(PERM_ADMIN)) {
            final var out = new ArrayList<String>();
            if (args.length == 2) {
                for (final String n : DbType.NAMES) {
                    if (n.startsWith(lastLower)) out.add(n);
                }
            } else if ("--full-validation".startsWith(lastLower)) {
                out.add("--full-validation");
            }
            return out;
        }

        final List<String> keys;
        final List<String> tags;
        // Only lookup, near, rollback, restore and purge get parameter completion, and rollback,
        // restore and purge only for admins.
        switch (sub) {
            case "lookup", "near" -> {
                keys = KEYS_LOOKUP;
                tags = TAGS_LOOKUP;
            }
            case "rollback", "restore" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return List.of();
                keys = KEYS_ROLLBACK;
                tags = TAGS_ROLLBACK;
            }
            case "purge" -> {
                if (!sender.hasPermission(PERM_ADMIN)) return List.of();
                keys = KEYS_PURGE;
                tags = TAGS_PURGE;
            }
            default -> {
                return List.of();
            }
        }

        // Collect the keys and tags already used in earlier arguments.
        final var usedKeys = new HashSet<String>();
        final var usedTags = new HashSet<String>();
        // Starts at 1 and stops before the last index, so neither the subcommand nor the word
        // being typed counts as used. "User:Steve" is recorded as "u:".
        for (int i = 1; i < args.length - 1; i++) {
            final String a = args[i].toLowerCase(Locale.ROOT);
            if (a.startsWith("#")) {
                usedTags.add(a);
            } else {
                final int idx = a.indexOf(':');
                if (idx > 0) usedKeys.add(canonicalWithColon(a.substring(0, idx + 1)));
            }
        }

        // Searches the original text; positions match lastLower because only case differs.
        final int colon = last.indexOf(':');
        final var out = new ArrayList<String>();
        if (colon < 0) {
            // No value yet: propose keys/tags that have not been used yet.
            for (final String k : keys) {
                // Both sides are compared in canonical form, so once "user:" is typed neither "u:"
                // nor "user:" is offered again.
                if (!usedKeys.contains(canonicalWithColon(k)) && k.startsWith(lastLower)) out.add(k);
            }
            for (final String t : tags) {
                if (!usedTags.contains(t) && t.startsWith(lastLower)) out.add(t);
            }
            return out;
        }

        // Key has already been entered: propose value.
        final String rawKey = last.substring(0, colon + 1).toLowerCase(Locale.ROOT);
        final String key = canonicalWithColon(rawKey);
        final String val = last.substring(colon + 1);
        if (!keys.contains(rawKey)) return List.of();

        if (key.equals("t:")) {
            // If the value so far is whole unit groups ending in a bare number, each unit is
            // appended: "1d12" yields "1d12s" through "1d12w". Otherwise presets are filtered by
            // prefix: "1" gives 1h, 12h, 1d and 1w. An empty value never matches the pattern, so
            // all presets are shown.
            if (val.matches("(\\d+(\\.\\d+)?[smhdw])*\\d+(\\.\\d+)?")) {
                for (final String u : List.of("s", "m", "h", "d", "w")) out.add(last + u);
            } else {
                for (final String d : List.of("30m", "1h", "6h", "12h", "1d", "3d", "1w")) {
                    if (d.startsWith(val.toLowerCase(Locale.ROOT))) {
                        out.add(last.substring(0, colon + 1) + d);
                    }
                }
            }
            return out;
        }

        // Comma lists only for keys that accept several values; values already
        // entered are not proposed again.
        final boolean multi = key.equals("u:") || key.equals("r:") || key.equals("a:")
                || key.equals("i:") || key.equals("e:");
        // For "i:dia,iron,br", colon is 1 and comma is 8, so head is "i:dia,iron," (11
        // characters), partial is "br" and chosen holds "dia" and "iron". Suggestions then look
        // like "i:dia,iron,brick".
        final int comma = multi ? val.lastIndexOf(',') : -1;
        final String head = last.substring(0, colon + 1 + comma + 1);
        final String partial = val.substring(comma + 1).toLowerCase(Locale.ROOT);
        final var chosen = new HashSet<String>();
        if (comma >= 0) {
            for (final String c : val.substring(0, comma + 1).split(",")) {
                chosen.add(c.trim().toLowerCase(Locale.ROOT));
            }
        }
        // The material and entity lists are large: at most 50 suggestions per tab press.
        for (final String opt : valueOptions(key, sub)) {
            final String o = opt.toLowerCase(Locale.ROOT);
            if (o.startsWith(partial) && !chosen.contains(o)) {
                out.add(head + opt);
                if (out.size() >= 50) break;
            }
        }
        // May be empty when nothing matches the prefix or every match was already chosen.
        return out;
    }
}
