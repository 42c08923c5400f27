/*
 * Shrinks old block place and break log rows by merging runs of similar rows into summary rows; a
 * dry run only counts what would change. start refuses during a migration or a second run, then
 * works on a daemon thread. run flushes pending rows and pages through the logs by id via batch
 * until a page comes back empty. Each batch selects candidates, groups them and replaces groups of
 * three or more with one row. The running flag is the only state shared between the starting
 * thread and the worker.
 */
package de.alrefen.universalprotect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Compactie van log-rijen (met optionele dry-run die alleen telt).
 *
 * Groepeert geplaatste/gebroken blok-rijen ouder dan een drempel, in dezelfde chunk en dag, door
 * dezelfde speler, met dezelfde actie en dezelfde block. Elke groep van 3+ wordt vervangen door EEN
 * samenvatting-rij (agg_placed/agg_broke) met de block-id als data, het aantal in amount en de
 * maximale tijd van de groep.
 */
public final class Compactor {

    /**
     * Rows read per page. Grouping happens only within one page, so rows of one key split across
     * two pages are summarised separately.
     */
    private static final int BATCH = 20_000;
    private static final int MIN_GROUP = 3;
    /**
     * Milliseconds per day; floorDiv of time_millis by this gives the day number used in the group
     * key.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Ids per DELETE statement, keeping each IN list to at most this many values.
     */
    private static final int DELETE_CHUNK = 1000;

    /**
     * Keyset paging returns rows with an id above the last one seen, ordered by id. Rolled-back
     * rows and rows whose data starts with 'frame:' are never merged. Summary rows carry action
     * agg_placed or agg_broke, so later pages never pick them up again.
     */
    private static final String SELECT =
            "SELECT id, time_millis, type, player_name, uuid, action, data, world, x, y, z, "
          + "old_data, old_extra, amount, meta, rolled_back FROM logs "
          + "WHERE id > ? AND time_millis < ? AND type = 'block' "
          + "AND action IN ('placed','broke') AND rolled_back = 0 "
          // frame-rijen worden niet samengevat
          + "AND (data IS NULL OR data NOT LIKE 'frame:%') "
          + "ORDER BY id LIMIT " + BATCH;

    /** Groepssleutel: dezelfde wie, wat, waar (chunk) en in welke dag. */
    private record Key(String player, String uuid, String action, String block,
                       String world, long day, int cx, int cz) {}

    private static final class Group {
        int count;
        long maxTime;
        /**
         * Taken from the first row added to the group and used as the summary's y.
         */
        int y;
        final List<Long> ids = new ArrayList<>();
    }

    private record Result(long lastId, int scanned, int removed, int created) {}

    private final DatabaseManager db;
    private final AtomicBoolean running = new AtomicBoolean();

    public Compactor(DatabaseManager db, Logger log) {
        this.db = db;
    }

    public boolean isRunning() {
        return running.get();
    }

    /** Rapporterende implementatie die alles naar de logger schrijft. */
    public static CoreProtectImporter.Reporter logReporter(Logger log) {
        return new CoreProtectImporter.Reporter() {
            @Override public void info(String m) { log.info("[Compaction] " + m); }
            // Success messages carry tags; every <...> span is stripped before logging.
            @Override public void ok(String m)   { log.info("[Compaction] " + m.replaceAll("<[^>]+>", "")); }
            @Override public void err(String m)  { log.warning("[Compaction] " + m); }
        };
    }

    public void start(CoreProtectImporter.Reporter rep, long olderThanMs, boolean dry) {
        if (db.isMigrating()) {
            rep.err("A database migration is running. Try again afterwards.");
            return;
        }
        // compareAndSet lets only one caller through. The worker's finally block resets the flag
        // to false, even when run throws.
        if (!running.compareAndSet(false, true)) {
            rep.err("A compaction is already running.");
            return;
        }
        Thread t = new Thread(() -> {
            try {
                run(rep, olderThanMs, dry);
            } catch (Throwable e) {
                rep.err("Compaction failed: " + e.getMessage() + " (see console)");
                e.printStackTrace();
            } finally {
                running.set(false);
            }
        }, "UniversalProtect-Compaction");
        // A daemon thread does not keep the JVM alive at shutdown.
        t.setDaemon(true);
        t.start();
    }

    private void run(CoreProtectImporter.Reporter rep, long olderThanMs, boolean dry) throws Exception {
        long cutoff = System.currentTimeMillis() - olderThanMs;
        rep.info((dry ? "Dry run: " : "") + "compacting block rows older than "
                + Msg.ago(olderThanMs) + " ...");
        // flush eerst zodat wachtende rijen in de database staan
        db.flushNow();

        long last = 0L;
        long scanned = 0, removed = 0, created = 0;
        int batches = 0;
        while (true) {
            final long from = last;
            // Each batch goes through db.call. from is copied into a final local because the
            // lambda needs an effectively final value.
            Result r = db.call(() -> batch(from, cutoff, dry));
            // A page with no rows ends the loop. Otherwise last moves to the page's highest id,
            // even if nothing in the page was merged.
            if (r.scanned() == 0) break;
            last = r.lastId();
            scanned += r.scanned();
            removed += r.removed();
            created += r.created();
            // Progress is reported every tenth batch, e.g. after 200,000 rows when pages are full.
            if (++batches % 10 == 0) rep.info("Scanned " + scanned + " rows so far ...");
        }
        if (dry) {
            rep.ok("Dry run finished: <white>" + removed + "</white> of " + scanned
                    + " scanned rows would be replaced by <white>" + created
                    + "</white> summary rows. Nothing was changed.");
        } else {
            rep.ok("Compaction finished: <white>" + removed + "</white> rows replaced by <white>"
                    + created + "</white> summary rows. Run /up purge #optimize to free the disk space.");
        }
    }

    /** Verwerkt één batch. */
    private Result batch(long from, long cutoff, boolean dry) throws SQLException {
        Connection con = db.connection();
        DbType type = db.type();

        // 1. selecteer kandidaten
        List<LogRow> rows = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(SELECT)) {
            ps.setLong(1, from);
            ps.setLong(2, cutoff);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(DatabaseManager.map(rs));
            }
        }
        if (rows.isEmpty()) return new Result(from, 0, 0, 0);
        // Rows are ordered by id, so the last row holds the page's highest id, where the next page
        // starts.
        long lastId = rows.get(rows.size() - 1).id();

        // 2. groepeer
        Map<Key, Group> groups = new LinkedHashMap<>();
        for (LogRow r : rows) {
            // Chunk coordinates use floorDiv so negative positions land in the right chunk: x = -1
            // gives chunk -1, not 0.
            Key k = new Key(r.player(), r.uuid(), r.action(), Actions.blockId(r.data()), r.world(),
                    Math.floorDiv(r.time(), DAY), Math.floorDiv(r.x(), 16), Math.floorDiv(r.z(), 16));
            Group g = groups.computeIfAbsent(k, x -> new Group());
            // y is set only for the first row, so later rows of the group do not overwrite it.
            if (g.ids.isEmpty()) g.y = r.y();
            g.count++;
            g.maxTime = Math.max(g.maxTime, r.time());
            g.ids.add(r.id());
        }

        // 3. bouw samenvattingen; verwijder de originelen van elke groot-genoeg groep
        List<LogRow> summaries = new ArrayList<>();
        List<Long> remove = new ArrayList<>();
        for (var e : groups.entrySet()) {
            Group g = e.getValue();
            // Groups of one or two rows stay untouched.
            if (g.count < MIN_GROUP) continue;
            Key k = e.getKey();
            remove.addAll(g.ids);
            String agg = "broke".equals(k.action()) ? "agg_broke" : "agg_placed";
            // The summary sits at the chunk's minimum x/z corner. It has the block id as data, the
            // group size as amount and meta "agg"; its id 0 is replaced below.
            summaries.add(new LogRow(0, g.maxTime, "block", k.player(), k.uuid(), agg,
                    k.block(), k.world(), k.cx() * 16, g.y, k.cz() * 16,
                    null, null, g.count, "agg", false));
        }

        // Dry runs return the counts without writing, and a page with no mergeable group also
        // skips the transaction.
        if (dry || remove.isEmpty()) return new Result(lastId, rows.size(), remove.size(), summaries.size());

        // 4. pas toe: delete + insert in één transactie
        long base = db.nextId().getAndAdd(summaries.size());
        List<LogRow> out = new ArrayList<>(summaries.size());
        for (int i = 0; i < summaries.size(); i++) {
            LogRow s = summaries.get(i);
            out.add(new LogRow(base + i, s.time(), s.type(), s.player(), s.uuid(), s.action(),
                    s.data(), s.world(), s.x(), s.y(), s.z(), s.oldData(), s.oldExtra(),
                    s.amount(), s.meta(), s.rolledBack()));
        }
        // Summaries are inserted before the originals are deleted, all inside withTx on the same
        // connection.
        db.withTx(con, type, () -> {
            DatabaseManager.insertRows(con, out);
            for (int i = 0; i < remove.size(); i += DELETE_CHUNK) {
                StringBuilder ids = new StringBuilder();
                for (long id : remove.subList(i, Math.min(remove.size(), i + DELETE_CHUNK))) {
                    if (ids.length() > 0) ids.append(',');
                    ids.append(id);
                }
                try (Statement st = con.createStatement()) {
                    // Each chunk of ids becomes one statement, so 2500 ids give three statements
                    // of 1000, 1000 and 500.
                    st.execute(type.deleteSql("id IN (" + ids + ")"));
                }
            }
        });
        return new Result(lastId, rows.size(), remove.size(), summaries.size());
    }
}
