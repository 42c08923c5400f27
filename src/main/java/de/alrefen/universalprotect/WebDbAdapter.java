/*
 * Adapts DatabaseManager to WebDb by wrapping each blocking call in a task on the manager's
 * executor and waiting for it with a timeout. Reads and the summary get 60 seconds, a scan 90, and
 * purge and optimize 600. Every row query gets a condition that excludes audit rows, wrapped
 * around whatever condition the caller supplies. count and scan write their own SQL from
 * buildWhere and bind values in placeholder order: the query's values, then the caller's extra
 * values, then the scan limit.
 */
package de.alrefen.universalprotect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Implements {@link WebDb} on top of the existing {@link DatabaseManager}.
 *
 * Kept deliberately thin: every call runs on the database executor and waits for
 * the result with a timeout.
 */
public final class WebDbAdapter implements WebDb {

    // The filter that keeps audit trail rows out of the browser views.
    private static final String NOT_AUDIT = "type <> 'audit'";

    private final UniversalProtect plugin;
    private final DatabaseManager db;

    public WebDbAdapter(UniversalProtect plugin, DatabaseManager db) {
        this.plugin = plugin;
        this.db = db;
    }

    /**
     * Blocks the caller until the task ends. A task failure comes back wrapped in
     * ExecutionException. A timeout throws TimeoutException without cancelling the task, which
     * keeps running on the executor.
     */
    private <T> T run(Callable<T> task, long seconds) throws Exception {
        return db.executor().submit(task).get(seconds, TimeUnit.SECONDS);
    }

    /**
     * Parenthesises the caller condition so an OR inside it cannot escape the audit filter: "a OR
     * b" becomes "(a OR b) AND type <> 'audit'". A null or blank condition yields the filter alone
     * and adds no placeholders.
     */
    private static String withoutAudit(String extra) {
        return (extra == null || extra.isBlank())
                ? NOT_AUDIT
                : "(" + extra + ") AND " + NOT_AUDIT;
    }

    @Override
    public String type() {
        return db.type().id();
    }

    @Override
    public String playerClause(String uuid, List<Object> params) {
        // Match the UUID, plus every name the player is known under. At most 20
        // names are added to the condition.
        LinkedHashSet<String> names = new LinkedHashSet<>(db.namesOf(uuid));
        // The current name is added after the history. The set keeps insertion order and ignores
        // it if it is already present, so no name is bound twice.
        String cur = db.currentName(uuid);
        if (cur != null) {
            names.add(cur);
        }
        StringBuilder sb = new StringBuilder("(uuid = ?");
        params.add(uuid);
        int n = 0;
        for (String name : names) {
            // The post-increment tests the old count, so names one to twenty pass and the
            // twenty-first breaks out.
            if (n++ >= 20) {
                break;
            }
            // n has already been incremented, so the first name opens the IN list. Names Steve and
            // Alex give "(uuid = ? OR player_name IN (?,?))", with the uuid, Steve and Alex
            // appended to params. No names give "(uuid = ?)".
            sb.append(n == 1 ? " OR player_name IN (?" : ",?");
            params.add(name);
        }
        if (n > 0) {
            sb.append(")");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String nameOf(String uuid) {
        return db.currentName(uuid);
    }

    @Override
    public boolean busy() {
        return db.isMigrating();
    }

    @Override
    public int queued() {
        return db.pending().size();
    }

    @Override
    public List<LogRow> select(Query q, long limit, long offset, String extraWhere,
                               List<Object> extraParams) throws Exception {
        return run(() -> db.selectRows(q, false, limit, offset, withoutAudit(extraWhere), extraParams), 60);
    }

    @Override
    public long count(Query q, String extraWhere, List<Object> extraParams) throws Exception {
        return run(() -> {
            List<Object> params = new ArrayList<>();
            // buildWhere appends the query's values to params first, and the extra condition
            // follows its text, so appending extraParams next keeps the values aligned with the
            // placeholders.
            String where = db.buildWhere(q, params) + " AND " + withoutAudit(extraWhere);
            if (extraParams != null) {
                params.addAll(extraParams);
            }
            try (java.sql.PreparedStatement ps = db.connection().prepareStatement(
                    "SELECT COUNT(*) FROM logs WHERE " + where)) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            }
        }, 60);
    }

    @Override
    public void scan(Query q, String extraWhere, List<Object> extraParams, long rowLimit,
                     Consumer<Slim> sink) throws Exception {
        run(() -> {
            List<Object> params = new ArrayList<>();
            String where = db.buildWhere(q, params) + " AND " + withoutAudit(extraWhere);
            if (extraParams != null) {
                params.addAll(extraParams);
            }
            String sql = "SELECT time_millis, player_name, uuid, action, data, world FROM logs "
                    + "WHERE " + where + " ORDER BY time_millis DESC LIMIT ?";
            // The limit is the last placeholder, at the very end of the SQL, so it is bound last.
            params.add(rowLimit);
            try (java.sql.PreparedStatement ps = db.connection().prepareStatement(sql)) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    // Rows reach the sink on the executor thread while the result set is still
                    // open. The caller stays blocked until the last row arrives or the 90-second
                    // timeout expires.
                    while (rs.next()) {
                        sink.accept(new Slim(rs.getLong(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getString(6)));
                    }
                }
            }
            return null;
        }, 90);
    }

    // Runs a single-value query; returns 0 when it fails.
    private long scalar(java.sql.Connection c, String sql) {
        try (java.sql.Statement st = c.createStatement();
             java.sql.ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getLong(1) : 0L;
        } catch (SQLException e) {
            // Failures are swallowed, so a failing query, for example on up_names, shows as 0
            // instead of failing the whole summary.
            return 0L;
        }
    }

    @Override
    public DbInfo info() throws Exception {
        return run(() -> {
            db.flush();
            java.sql.Connection c = db.connection();
            long rows = scalar(c, "SELECT COUNT(*) FROM logs");
            long oldest = 0;
            long newest = 0;
            try (java.sql.Statement st = c.createStatement();
                 java.sql.ResultSet rs = st.executeQuery(
                         "SELECT MIN(time_millis), MAX(time_millis) FROM logs")) {
                if (rs.next()) {
                    // MIN and MAX over an empty table return SQL NULL, which getLong reads as 0,
                    // so an empty log reports 0 for both ends of the age span.
                    oldest = rs.getLong(1);
                    newest = rs.getLong(2);
                }
            }
            long names = scalar(c, "SELECT COUNT(*) FROM up_names");
            String version;
            try {
                version = c.getMetaData().getDatabaseProductName() + " "
                        + c.getMetaData().getDatabaseProductVersion();
            } catch (SQLException e) {
                version = db.type().id();
            }
            long size = db.type().fileSize(plugin);
            // A negative fileSize is what marks a backend without a local file.
            String where = size < 0 ? "remote server" : "local file";
            return new DbInfo(db.type().id(), version, size, rows, oldest, newest,
                    db.pending().size(), names, where);
        }, 60);
    }

    @Override
    public long purge(long beforeMillis) throws Exception {
        // Checked on the caller's thread before any task is queued, so a running migration fails
        // the call at once instead of waiting on the executor.
        if (db.isMigrating()) {
            throw new IllegalStateException("A database migration is running.");
        }
        return run(() -> {
            Query q = new Query();
            // The query carries only an upper time bound and no other filter.
            q.until = beforeMillis;
            return db.purgeNow(q);
        }, 600);
    }

    @Override
    public Optimized optimize() throws Exception {
        if (db.isMigrating()) {
            throw new IllegalStateException("A database migration is running.");
        }
        return run(() -> {
            // The steps run in a fixed order: flush, then a size reading, the optimize, and a
            // second reading, so the two readings bracket only the optimize call.
            db.flush();
            long before = db.type().fileSize(plugin);
            db.type().optimize(db.connection());
            long after = db.type().fileSize(plugin);
            return new Optimized(before, after);
        }, 600);
    }
}
