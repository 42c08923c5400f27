/*
 * Saves each staff action as an ordinary log row tagged "audit" and shows those rows as a paged,
 * clickable chat feed. record builds a LogEntry on the calling thread and queues the insert on the
 * DB writer. view also runs as a queued DB task: it calls db.flush, counts and fetches matching
 * audit rows, renders them as markup and hands them to Pager. Both paths go through db.submit, and
 * their failures are only logged or reported to the output.
 */
package de.alrefen.universalprotect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Staff activity logging: every administrative action is stored as a log row
 * with the type tag "audit", so it can be searched like any other entry.
 */
public final class StaffAudit {
    public static final String TYPE = "audit";

    /**
     * Cap on the stored data text (action plus details), in characters.
     */
    private static final int MAX_TEXT = 240;

    private final DatabaseManager db;
    private final Logger log;

    public StaffAudit(DatabaseManager db, Logger log) {
        this.db = db;
        this.log = log;
    }

    /**
     * Records one staff action; the insert runs asynchronously on the DB writer.
     * A null {@code actor} is logged as "Console".
     */
    public void record(String actor, String actorUuid, String world, int x, int y, int z,
                       String action, String details) {
        // Details are trimmed and joined with one space. For example, "rollback" with "  r:5  "
        // gives "rollback r:5", and blank or null details leave the action alone.
        String data = action + (details == null || details.isBlank() ? "" : " " + details.trim());
        if (data.length() > MAX_TEXT) data = data.substring(0, MAX_TEXT);
        // The entry always has source "staff" and amount 1. A null world is stored as an empty
        // string, which view reads as "no location".
        LogEntry e = new LogEntry(System.currentTimeMillis(), TYPE,
                actor == null ? "Console" : actor, actorUuid, "staff", data,
                world == null ? "" : world, x, y, z, null, null, 1, null);
        db.submit(() -> {
            try {
                // The row id is taken from the shared counter inside the writer task, when the
                // insert runs, not when record is called.
                DatabaseManager.insertRows(db.connection(),
                        List.of(LogRow.fromEntry(db.nextId().getAndIncrement(), e)));
            } catch (SQLException ex) {
                log.warning("[Audit] Could not write audit entry: " + ex.getMessage());
            }
        });
    }

    /** Shows the staff-action feed; params: u (users), t (time span, default 7 days), p (page). */
    public void view(Investigator.Out out, Map<String, String> params) {
        db.submit(() -> {
            try {
                db.flush();
                Query q = new Query();
                q.type = TYPE;
                // Without t, the span is 604_800_000 ms (7 days). A parsed span of 0 or less
                // leaves since unset, so all audit rows are counted.
                long span = params.containsKey("t") ? ParamUtils.parseTime(params.get("t")) : 604_800_000L;
                if (span > 0) q.since = System.currentTimeMillis() - span;
                q.users = ParamUtils.split(params.get("u"));
                long total = db.count(q);
                if (total == 0) {
                    out.err("No staff actions in this period.");
                    return;
                }
                int page = 1;
                // A missing, non-numeric or below-1 page value is treated as page 1.
                try { if (params.containsKey("p")) page = Math.max(1, Integer.parseInt(params.get("p").trim())); }
                catch (NumberFormatException ignored) {}
                // At most 300 rows are fetched, and paging happens only over these, while total
                // still counts every match.
                List<LogRow> rows = db.selectRows(q, false, 300, 0, null, null);
                long now = System.currentTimeMillis();
                List<String> entries = new ArrayList<>();
                for (LogRow r : rows) {
                    // Single quotes are removed because the world name goes inside the
                    // single-quoted click command below.
                    String world = r.world() == null ? "" : r.world().replace("'", "");
                    StringBuilder sb = new StringBuilder(" <hover:show_text:'").append(Msg.date(r.time()))
                            .append("'><green>").append(Msg.ago(now - r.time()))
                            .append("</green></hover> <dark_gray>│</dark_gray> <white>")
                            .append(Msg.esc(r.player())).append("</white> <gold>")
                            .append(Msg.esc(r.data())).append("</gold>");
                    // Coordinates 0,0,0 or an empty world mean "no location", so no teleport link
                    // is added.
                    if (!world.isEmpty() && (r.x() != 0 || r.y() != 0 || r.z() != 0)) {
                        sb.append(" <dark_gray>[<click:run_command:'/up tp ").append(world).append(' ')
                                .append(r.x()).append(' ').append(r.y()).append(' ').append(r.z())
                                .append("'><gray>").append(r.x()).append(' ').append(r.y()).append(' ')
                                .append(r.z()).append("</gray></click>]</dark_gray>");
                    }
                    entries.add(sb.toString());
                }
                List<String> pinned = List.of(" <gray><white>" + total + "</white> staff actions"
                        + (total > 300 ? " <dark_gray>(newest 300 shown)</dark_gray>" : "") + "</gray>");
                Pager.send(out, "Staff Audit", pinned, entries, page, null);
            } catch (Exception e) {
                log.warning("[Audit] View failed: " + e.getMessage());
                out.err("Audit view failed, see console.");
            }
        });
    }
}
