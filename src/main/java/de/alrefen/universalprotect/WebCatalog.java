/*
 * Describes every /up subcommand as nested maps and lists shaped for JSON output to the dashboard.
 * commands() builds a fresh list on each call through the cmd helper, and names() reads the names
 * back from that list in the same order. Each entry carries usage, description, permission node,
 * category, parameters with an optional flag, examples, and whether only the console may run it.
 * Insertion-ordered maps and lists keep every key, command and parameter in the order written
 * here. Nothing here checks that the described commands or permission nodes exist elsewhere.
 */
package de.alrefen.universalprotect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The command spec for the dashboard - usage, permission and every parameter of /up. */
public final class WebCatalog {

    /**
     * The class has only static members, so the private constructor prevents instances.
     */
    private WebCatalog() {
    }

    // Permission nodes, kept as plain strings.
    static final String USE = "universalprotect.use";
    /**
     * The nodes are package-private constants shared by every entry below. Several commands reuse
     * one node, so a single grant covers all of them.
     */
    static final String ADMIN = "universalprotect.admin";
    static final String WEB = "universalprotect.web";
    static final String ROLLBACK = "universalprotect.rollback";
    static final String ALERTS = "universalprotect.alerts";
    static final String INVESTIGATE = "universalprotect.investigate";
    static final String AUDIT = "universalprotect.audit";
    static final String MANAGE = "universalprotect.manage";
    /**
     * PURGE guards purge, clear and compact alike, so one grant allows all three maintenance
     * deletions.
     */
    static final String PURGE = "universalprotect.purge";

    /**
     * Builds one command entry. Each args row is either {name, description} or {name, description,
     * "optional"}. A parameter is marked optional only when the third element equals "optional"
     * exactly. Two-element rows, such as rollback's t:<time>, are therefore required, and any
     * other third value also reads as required.
     */
    private static Map<String, Object> cmd(
            String name, String usage, String description, String permission,
            String category, String[][] args, String[] examples, boolean consoleOnly) {
        // A LinkedHashMap keeps the keys in insertion order, so the JSON lists name, usage,
        // description, permission, category, args, examples and console_only in that sequence.
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name);
        c.put("usage", usage);
        c.put("description", description);
        c.put("permission", permission);
        c.put("category", category);
        List<Map<String, Object>> argList = new ArrayList<>();
        for (String[] x : args) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("name", x[0]);
            a.put("description", x[1]);
            // The length check comes first, so two-element rows never read index 2.
            a.put("optional", x.length > 2 && x[2].equals("optional"));
            argList.add(a);
        }
        c.put("args", argList);
        // List.of returns an unmodifiable list and throws on a null element. An empty examples
        // array gives an empty list.
        c.put("examples", List.of(examples));
        // True when only the console can run this command.
        c.put("console_only", consoleOnly);
        return c;
    }

    // Shared parameter descriptions, so wording and defaults cannot drift.
    private static final String[][] NO_ARGS = new String[0][];

    /**
     * Used only by lookup, and every row is optional, so lookup lists no required parameter. The
     * array is shared and read on every commands() call, so changing it changes each later spec.
     */
    private static final String[][] FILTER_ARGS = {
            {"u:<players>", "Only these players (comma separated). Entities can be written as #name.", "optional"},
            {"t:<time>", "How far back to look, e.g. 30m, 2h, 1d, 1w or 1d12h.", "optional"},
            {"r:<radius|#world|#global>", "A radius around you, a whole world (#world_nether) or everything (#global).", "optional"},
            {"a:<actions>", "Action types, e.g. block, +block, -block, container, inventory, item, kill, spawn, chat, command, sign, session, username.", "optional"},
            {"i:<text>", "Only entries that contain this (a block, item or entity name).", "optional"},
            {"e:<text>", "Leave out entries that contain this.", "optional"},
            {"f:<text>", "Text filter, only together with a:chat, a:command or a:sign.", "optional"},
            {"p:<page>", "Result page.", "optional"},
    };

    /** The whole command spec as JSON-shaped objects. */
    public static List<Map<String, Object>> commands() {
        // Every call allocates new maps and lists, so a caller that edits the result does not
        // affect later calls.
        List<Map<String, Object>> out = new ArrayList<>();

        // Commands without parameters pass NO_ARGS, whose zero rows produce an empty args list.
        out.add(cmd("help", "/up help", "Shows the commands you are allowed to use.", USE, "Basics",
                NO_ARGS, new String[]{"/up help"}, false));

        out.add(cmd("status", "/up status",
                "Shows the plugin version, the database engine and whether logging is running.", USE, "Basics",
                NO_ARGS, new String[]{"/up status"}, false));

        out.add(cmd("stats", "/up stats",
                "Shows how many rows the database holds, its size, and the storage used by each log type.", USE, "Basics",
                NO_ARGS, new String[]{"/up stats"}, false));

        // Aliases such as /up i appear only in the examples. The name field holds the full name,
        // so names() returns no aliases.
        out.add(cmd("inspect", "/up inspect",
                "Turns the block inspector on or off. Left-click a block for its history, right-click for the history of the placed position.", USE, "Lookup",
                NO_ARGS, new String[]{"/up inspect", "/up i"}, false));

        // Output modifiers like #count are named only in the description text, not as parameter
        // rows.
        out.add(cmd("lookup",
                "/up lookup <parameters>",
                "Searches the log. Combine any of the parameters. Add #count for a total only, #summary for a summary or #verbose for details.",
                USE, "Lookup", FILTER_ARGS,
                new String[]{"/up lookup u:Steve t:1d a:+block r:20", "/up l a:chat f:grief t:3h r:#global",
                        "/up lookup u:Alex a:container i:diamond t:2d"}, false));

        // The default radius of 5 blocks exists only in the description, while both parameter rows
        // are optional.
        out.add(cmd("near", "/up near", "Looks up everything within 5 blocks of you.", USE, "Lookup",
                new String[][]{{"r:<radius>", "Another radius.", "optional"}, {"t:<time>", "How far back to look.", "optional"}},
                new String[]{"/up near", "/up near r:10 t:1h"}, false));

        // number and lines are listed as separate optional rows, although the usage writes them as
        // one token, number:lines.
        out.add(cmd("page", "/up page [number[:lines]]", "Shows another page of your last lookup.", USE, "Lookup",
                new String[][]{{"number", "Page number. Without it the next page is shown.", "optional"},
                        {"lines", "Lines per page, appended with a colon.", "optional"}},
                new String[]{"/up page", "/up page 3", "/up page 2:20"}, false));

        // t:<time> is the only two-element row here, so it is the one parameter marked required.
        // The console's need for an area is stated only in the description.
        out.add(cmd("rollback",
                "/up rollback <parameters>",
                "Undoes changes of players or entities. A time (t:) is required. Use #preview first to see the result before it is applied.",
                ROLLBACK, "Rollback",
                new String[][]{
                        {"t:<time>", "How far back to roll back (required)."},
                        {"u:<players>", "Whose changes to undo.", "optional"},
                        {"r:<radius|#world|#global>", "Area. From the console an area is required.", "optional"},
                        {"a:<actions>", "Only these action types.", "optional"},
                        {"i:<text>", "Only this block or item.", "optional"},
                        {"e:<text>", "Leave this out.", "optional"},
                        {"#preview", "Show the result first; confirm with /up apply.", "optional"},
                        {"#command", "Also roll back changes made by commands such as /fill.", "optional"},
                },
                new String[]{"/up rollback u:Steve t:2h r:30 #preview", "/up rb u:Steve t:1d r:#global"}, false));

        // Restore lists a shorter set of rows than rollback, even though its description says both
        // take the same parameters.
        out.add(cmd("restore",
                "/up restore <parameters>",
                "Re-applies changes that were rolled back. Takes the same parameters as rollback.", ROLLBACK, "Rollback",
                new String[][]{
                        {"t:<time>", "How far back (required)."},
                        {"u:<players>", "Whose changes.", "optional"},
                        {"r:<radius|#world|#global>", "Area.", "optional"},
                        {"#preview", "Show the result first.", "optional"},
                },
                new String[]{"/up restore u:Steve t:2h r:30"}, false));

        // apply, cancel and undo work on state left by an earlier rollback, restore or preview, so
        // none of them takes parameters.
        out.add(cmd("apply", "/up apply", "Applies the rollback or restore that you previewed with #preview.", ROLLBACK, "Rollback",
                NO_ARGS, new String[]{"/up apply"}, false));

        out.add(cmd("cancel", "/up cancel", "Discards the previewed rollback or restore.", ROLLBACK, "Rollback",
                NO_ARGS, new String[]{"/up cancel"}, false));

        out.add(cmd("undo", "/up undo", "Reverts your last rollback or restore.", ROLLBACK, "Rollback",
                NO_ARGS, new String[]{"/up undo"}, false));

        // t:<time> is marked required, while the examples and the #optimize description show that
        // purge may also run without it.
        out.add(cmd("purge",
                "/up purge t:<time> [parameters] [#optimize]",
                "Deletes log entries older than the given time. At least 24 hours must remain. Use #optimize to shrink the database file afterwards.",
                PURGE, "Maintenance",
                new String[][]{
                        {"t:<time>", "Delete entries older than this (1d or more)."},
                        {"r:<radius|#world>", "Limit to an area.", "optional"},
                        {"i:<text>", "Limit to a block, item or entity.", "optional"},
                        {"a:<actions>", "Limit to action types.", "optional"},
                        {"#optimize", "Optimize the database afterwards. On its own it only optimizes.", "optional"},
                },
                new String[]{"/up purge t:30d", "/up purge t:60d #optimize", "/up purge #optimize"},
                false));

        // The category row has two elements, so it is required. confirm | cancel is a single
        // optional row standing for the follow-up calls.
        out.add(cmd("clear",
                "/up clear <category> [t:<time>]",
                "Deletes a whole log type to save space (for example blocks, chat or containers). You have to confirm with /up clear confirm.",
                PURGE, "Maintenance",
                new String[][]{
                        {"category", "The log type to delete."},
                        {"t:<time>", "Only entries older than this (1d or more).", "optional"},
                        {"confirm | cancel", "Confirms or cancels the pending request.", "optional"},
                },
                new String[]{"/up clear chat t:30d", "/up clear confirm"}, false));

        // The 7-day floor given here matches the clamp on automatic compaction in
        // UniversalProtect, which never uses a span shorter than 7 days.
        out.add(cmd("compact",
                "/up compact t:<time> [#dry]",
                "Summarises old block rows per player, chunk and day. The last 7 days always stay in full detail.",
                PURGE, "Maintenance",
                new String[][]{
                        {"t:<time>", "Summarise entries older than this (7d or more)."},
                        {"#dry", "Only show what would happen.", "optional"},
                },
                new String[]{"/up compact t:30d #dry", "/up compact t:30d"}, false));

        // One of the two entries with console_only true.
        out.add(cmd("migrate-db",
                "/up migrate-db <sqlite|mysql|duckdb|clickhouse> [--full-validation]",
                "Moves the log to another database engine while the server is running.", ADMIN, "Maintenance",
                new String[][]{
                        {"type", "The target database engine."},
                        {"--full-validation", "Compare every row after copying.", "optional"},
                },
                new String[]{"/up migrate-db mysql", "/up migrate-db duckdb --full-validation"},
                true));

        // The second console-only entry. Its connection details are one optional row that covers
        // both the file path form and the host form.
        out.add(cmd("import-coreprotect",
                "/up import-coreprotect sqlite|mysql ...",
                "Imports a CoreProtect database into UniversalProtect.", ADMIN, "Maintenance",
                new String[][]{
                        {"sqlite|mysql", "The CoreProtect database type."},
                        {"connection details", "A file path for sqlite or host, database and credentials for mysql.", "optional"},
                },
                new String[]{"/up import-coreprotect sqlite plugins/CoreProtect/database.db"},
                true));

        // The defaults, radius 15 and 2h, appear only in the description text.
        out.add(cmd("investigate", "/up investigate [r:<radius>] [t:<time>]",
                "Incident report for the area around you: suspects, links between them and a timeline.", INVESTIGATE, "Investigation",
                new String[][]{
                        {"r:<radius>", "Radius around you (default 15).", "optional"},
                        {"t:<time>", "How far back (default 2h).", "optional"},
                },
                new String[]{"/up investigate", "/up inv r:30 t:6h"}, false));

        // The subject row player|#entity has two elements, so it is the required parameter.
        out.add(cmd("timeline", "/up timeline <player|#entity> [t:<time>] [a:<actions>] [p:<page>]",
                "Shows everything a player or entity did in order.", INVESTIGATE, "Investigation",
                new String[][]{
                        {"player|#entity", "Who to show."},
                        {"t:<time>", "How far back (default 24h).", "optional"},
                        {"a:<actions>", "Only these action types.", "optional"},
                        {"p:<page>", "Result page.", "optional"},
                },
                new String[]{"/up timeline Steve", "/up tl Steve t:6h a:block"}, false));

        // Both filters are optional, and the default window of 7d is stated only in the text.
        out.add(cmd("audit", "/up audit [t:<time>] [u:<staff>]",
                "Shows what staff members did with the plugin: rollbacks, purges, setting changes and lookups of other players.", AUDIT, "Investigation",
                new String[][]{
                        {"t:<time>", "How far back (default 7d).", "optional"},
                        {"u:<staff>", "Only this staff member.", "optional"},
                },
                new String[]{"/up audit", "/up audit t:30d u:Alex"}, false));

        // Uses ALERTS, the same universalprotect.alerts node that onAnomaly checks before sending
        // a message.
        out.add(cmd("alerts", "/up alerts", "Turns in-game ore and anomaly alerts on or off for you.", ALERTS, "Admin",
                NO_ARGS, new String[]{"/up alerts"}, false));

        // Reload and consumer share MANAGE, so one grant allows both.
        out.add(cmd("reload", "/up reload", "Reloads the configuration, the per-world files and the blacklist.", MANAGE, "Admin",
                NO_ARGS, new String[]{"/up reload"}, false));

        out.add(cmd("consumer", "/up consumer", "Pauses or resumes logging.", MANAGE, "Admin",
                NO_ARGS, new String[]{"/up consumer"}, false));

        // The three rows are alternative subcommands. Each has only two elements, so each is
        // marked required, although exactly one is given per call.
        out.add(cmd("web", "/up web <pair|status|unlink>",
                "Connects this server to the UniversalProtect dashboard. pair prints a code that a dashboard administrator enters on the website.", WEB, "Dashboard",
                new String[][]{
                        {"pair", "Starts linking and shows a one-time code."},
                        {"status", "Shows whether the link works and what is shared."},
                        {"unlink", "Removes the link and the stored access token."},
                },
                new String[]{"/up web pair", "/up web status", "/up web unlink"}, false));

        // With this spec the list holds 24 entries, from help to web.
        return out;
    }

    /** All command names, in the order of the spec. */
    public static List<String> names() {
        // Builds the full spec only to read the names, so each call allocates every command map.
        // The result here begins help, status, stats.
        List<String> out = new ArrayList<>();
        // The cast holds because cmd always stores a String under "name".
        for (Map<String, Object> c : commands()) out.add((String) c.get("name"));
        return out;
    }
}
