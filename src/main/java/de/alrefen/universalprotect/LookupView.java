/*
 * Renders the results of /up lookup, /up near, /up page and the inspector's clicks as MiniMessage
 * chat lines. DatabaseManager.lookup calls it on the database thread with a summary, a count, no
 * result or one page of rows; Investigator borrows describe for single rows. Every text that came
 * from the world or a player goes through Msg.esc.
 */
package de.alrefen.universalprotect;

import java.util.List;
import java.util.Locale;

import org.bukkit.command.CommandSender;

/** Chat output of a lookup: summary, count, nothing found, or one page of rows. */
public final class LookupView {

    private LookupView() {}

    /** The #summary rows {player, action, count}, largest first as given. */
    static void summary(CommandSender sender, List<String[]> rows) {
        if (rows.isEmpty()) {
            none(sender);
            return;
        }
        Msg.header(sender, "Summary");
        for (String[] r : rows) {
            String who = r[0] == null ? "<gray>(no player)</gray>" : Msg.esc(r[0]);
            Msg.item(sender, who, "<white>" + r[2] + "</white>× " + Msg.esc(r[1]));
        }
        Msg.footer(sender);
    }

    /** The #count total. */
    static void count(CommandSender sender, long total) {
        Msg.send(sender, "<white>" + total + "</white> matching entr" + (total == 1 ? "y" : "ies") + ".");
    }

    static void none(CommandSender sender) {
        Msg.err(sender, "No results found.");
    }

    /**
     * One page of rows, newest first as given: a header, one line per row, then the page
     * position with previous/next links. #silent leaves out everything but the rows.
     */
    static void page(CommandSender sender, Query q, List<LogRow> rows, int page, int pages, long total,
                     DatabaseManager db) {
        boolean silent = q.hasTag("silent");
        boolean verbose = q.hasTag("verbose");
        long now = System.currentTimeMillis();
        if (!silent) Msg.header(sender, "Lookup");
        for (LogRow r : rows) Msg.raw(sender, line(r, now, verbose, db));
        if (silent) return;
        StringBuilder nav = new StringBuilder(" ");
        // The links run /up page, which keeps the line count of the saved query.
        if (page > 1) {
            nav.append("<click:run_command:'/up page ").append(page - 1)
                    .append("'><hover:show_text:'Previous page'><green>« Prev</green></hover></click>");
        } else {
            nav.append("<dark_gray>« Prev</dark_gray>");
        }
        nav.append(" <dark_gray>|</dark_gray> <white>").append(page).append("/").append(pages)
                .append("</white> <gray>(").append(total).append(total == 1 ? " entry" : " entries")
                .append(")</gray> <dark_gray>|</dark_gray> ");
        if (page < pages) {
            nav.append("<click:run_command:'/up page ").append(page + 1)
                    .append("'><hover:show_text:'Next page'><green>Next »</green></hover></click>");
        } else {
            nav.append("<dark_gray>Next »</dark_gray>");
        }
        Msg.raw(sender, nav.toString());
        Msg.footer(sender);
    }

    /** Time ago (hover: date), actor, what happened and the clickable position. */
    private static String line(LogRow r, long now, boolean verbose, DatabaseManager db) {
        StringBuilder sb = new StringBuilder(" <hover:show_text:'").append(Msg.date(r.time()))
                .append("'><gray>").append(Msg.ago(now - r.time())).append(" ago</gray></hover>")
                .append(" <dark_gray>│</dark_gray> ");
        // Rows already rolled back stay listed but are struck through.
        if (r.rolledBack()) sb.append("<strikethrough>");
        sb.append(actor(r, db)).append(' ').append(describe(r));
        if (r.rolledBack()) sb.append("</strikethrough>");
        sb.append(spot(r, verbose));
        if (verbose) sb.append(" <dark_gray>").append(Msg.date(r.time())).append("</dark_gray>");
        return sb.toString();
    }

    /** The actor (a cause with its culprit); a player renamed since the row also shows the current name. */
    private static String actor(LogRow r, DatabaseManager db) {
        String currentName = r.uuid() == null ? null : db.currentName(r.uuid());
        return Causes.label(r.player(), r.meta())
                + (currentName != null && !currentName.equals(r.player()) ? " <gray>(now " + Msg.esc(currentName) + ")</gray>" : "");
    }

    /** Clickable coordinates running /up tp; verbose lines also show the world. */
    private static String spot(LogRow r, boolean verbose) {
        // Quotes would end the quoted click argument early, so they are dropped from the world.
        String world = r.world() == null ? "" : r.world().replace("'", "");
        if (world.isEmpty()) return "";
        String pos = r.x() + " " + r.y() + " " + r.z();
        return " <dark_gray>[<hover:show_text:'Teleport • " + Msg.esc(world)
                + "'><click:run_command:'/up tp " + world + " " + pos + "'><gray>"
                + (verbose ? Msg.esc(world) + " " : "") + pos + "</gray></click></hover>]</dark_gray>";
    }

    /** What a row did, without time, actor or position; all row text is escaped. */
    static String describe(LogRow r) {
        String a = r.action() == null ? "" : r.action();
        String d = r.data();
        return switch (a) {
            case Actions.PLACED -> "<green>placed</green> " + white(block(d));
            case Actions.BROKE -> "<red>broke</red> " + white(block(d));
            case Actions.PUT -> "<green>put</green> " + items(r) + " <gray>into a container</gray>";
            case Actions.TAKE -> "<red>took</red> " + items(r) + " <gray>from a container</gray>";
            case Actions.INV_ADD -> "<green>added</green> " + items(r) + " <gray>to the inventory</gray>";
            case Actions.INV_REMOVE -> "<red>removed</red> " + items(r) + " <gray>from the inventory</gray>";
            case Actions.ENDER_ADD -> "<green>put</green> " + items(r) + " <gray>into the ender chest</gray>";
            case Actions.ENDER_REMOVE -> "<red>took</red> " + items(r) + " <gray>from the ender chest</gray>";
            case Actions.DROP -> "<red>dropped</red> " + items(r);
            case Actions.PICKUP -> "<green>picked up</green> " + items(r);
            case Actions.THROW -> "<red>threw</red> " + items(r);
            case Actions.SHOOT -> "<red>shot</red> " + items(r);
            case Actions.TOOL_BREAK -> "<red>wore out</red> " + items(r);
            case Actions.DESTROY -> "<red>destroyed</red> " + items(r);
            case Actions.CREATE -> "<green>crafted</green> " + items(r);
            case Actions.SELL -> "<red>sold</red> " + items(r);
            case Actions.BUY -> "<green>bought</green> " + items(r);
            case Actions.USE -> "<yellow>used</yellow> " + white(Msg.cleanBlock(d));
            case Actions.SIGN -> "<yellow>wrote</yellow> " + white(d) + " <gray>on a sign</gray>";
            // The state before the change is the row's old data; old_extra is never shown.
            case Actions.FRAME -> "<yellow>changed</yellow> "
                    + (FrameState.isFrame(r.oldData()) ? white(FrameState.describe(r.oldData())) + " <gray>→</gray> " : "")
                    + white(FrameState.describe(d));
            case Actions.KILL -> "<red>killed</red> " + white(victim(d));
            case Actions.SPAWN -> "<green>spawned</green> " + white(victim(d));
            case Actions.DEATH -> "<red>died</red>" + (d == null || d.isEmpty() ? "" : " <gray>by</gray> " + Causes.label(d, null));
            case Actions.CHAT -> "<gray>said</gray> " + white(d);
            case Actions.COMMAND -> "<gray>ran</gray> " + white(d);
            case Actions.JOIN -> "<green>logged in</green>";
            case Actions.QUIT -> "<red>logged out</red>";
            case Actions.USERNAME -> "<yellow>changed name</yellow> " + white(d);
            // Anything else (teleports, compacted rows, audit rows) shows its action and data.
            default -> "<gray>" + Msg.esc(a) + "</gray>" + (d == null || d.isEmpty() ? "" : " " + white(d))
                    + (r.amount() > 1 ? " <gray>×" + r.amount() + "</gray>" : "");
        };
    }

    /** Escaped text in white; null shows as nothing. */
    private static String white(String s) {
        return "<white>" + Msg.esc(s) + "</white>";
    }

    /** Block name; item frames logged as blocks show their framed item. */
    private static String block(String data) {
        return FrameState.isFrame(data) ? FrameState.describe(data) : Msg.cleanBlock(data);
    }

    /** "material ×amount" from a "material xN" row; an amount below 1 counts as 1. */
    private static String items(LogRow r) {
        return "<white>" + Msg.esc(ItemSerializer.materialOf(r.data())) + " ×" + Math.max(1, r.amount()) + "</white>";
    }

    /** A kill/spawn victim: "player:<name>" keeps the name, other types are cut at a colon. */
    private static String victim(String data) {
        if (data == null) return "?";
        if (data.startsWith("player:")) return "player " + data.substring(7);
        int c = data.indexOf(':');
        return (c > 0 ? data.substring(0, c) : data).toLowerCase(Locale.ROOT);
    }
}
