/*
 * Declares the narrow set of database calls the web layer relies on: player matching, paged reads,
 * counts, a streaming scan, a status summary and two maintenance actions, plus the records they
 * return. Callers describe rows with a Query and may add a raw condition with its own bound
 * values. Passing the same pair to select, count and scan keeps a page, its total and an export
 * consistent. Every method that throws blocks the calling thread until the backend answers.
 */
package de.alrefen.universalprotect;

import java.util.List;
import java.util.function.Consumer;

/**
 * The database access the web interface needs, and nothing else.
 *
 * The web package depends on this interface instead of on {@link DatabaseManager};
 * {@link WebDbAdapter} fills it in.
 *
 * Every method that can take time is blocking, so call it off the main thread.
 */
public interface WebDb {

    /** The backend id, for example "sqlite". */
    String type();

    /**
     * A safe SQL fragment that matches a player by UUID and by every name they have
     * had. The UUID is appended as a bound parameter, never concatenated.
     */
    String playerClause(String uuid, List<Object> params);

    /** The most recent name a player was seen under, or null. */
    String nameOf(String uuid);

    /** True while a migration is running. */
    boolean busy();

    /** How many log rows are waiting in the write queue. */
    int queued();

    /**
     * One page of log rows. The extra condition is raw SQL appended to the filter,
     * for callers that need a condition {@link Query} cannot express. It must
     * contain no user input.
     */
    List<LogRow> select(Query query, long limit, long offset, String extraWhere,
                        List<Object> extraParams) throws Exception;

    /**
     * Counts the rows matching the same query and extra condition that select takes, with no limit
     * or offset, so a pager can derive its page count from it.
     */
    long count(Query query, String extraWhere, List<Object> extraParams) throws Exception;

    /** Hands matching rows (newest first, up to the row limit) to the sink one by one. */
    void scan(Query query, String extraWhere, List<Object> extraParams, long rowLimit,
              Consumer<Slim> sink) throws Exception;

    /** Size, row count, age span and version of the current database. */
    DbInfo info() throws Exception;

    /** Deletes rows older than the cutoff. Returns rows removed. */
    long purge(long beforeMillis) throws Exception;

    /** Reclaims space and returns the size in bytes before and after. */
    Optimized optimize() throws Exception;

    /** The fields the web view needs. */
    record Slim(long time, String player, String uuid, String action, String data, String world) {}

    /** A summary of the database. */
    record DbInfo(String type, String version, long sizeBytes, long rows,
                  long oldest, long newest, int queue, long nameRows,
                  String location) {}

    /**
     * Sizes are in bytes. In the adapter both come from the backend's fileSize, which info treats
     * as a remote server when negative, so check the sign before showing a saving.
     */
    record Optimized(long sizeBefore, long sizeAfter) {}
}
