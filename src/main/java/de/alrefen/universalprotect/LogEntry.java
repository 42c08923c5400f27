/*
 * Immutable record of one event before it is written. of() stamps the current time and starts with
 * no snapshots, an amount of 1 and null meta. Each with* method returns a copy that changes only
 * the named fields, so calls chain, for example of(...).withOld(...).withAmount(...), while the
 * original stays unchanged.
 */
package de.alrefen.universalprotect;

/** A single log event, before it is written to the database. */
public record LogEntry(
        long time,          // System.currentTimeMillis
        String type,
        String player,
        String uuid,
        String action,
        String data,
        String world,
        int x, int y, int z,
        String oldData,     // snapshot of the state just before this event (rollback); may be null
        String oldExtra,    // inventory side of the snapshot; may be null
        int amount,
        String meta) {
    public static LogEntry of(String type, String player, String uuid, String action, String data,
                              String world, int x, int y, int z) {
        return new LogEntry(System.currentTimeMillis(), type, player, uuid, action, data,
                world, x, y, z, null, null, 1, null);
    }

    /**
     * Keeps the time from of(), so adding snapshots later does not move the event in time.
     */
    public LogEntry withOld(String oldData, String oldExtra) {
        return new LogEntry(time, type, player, uuid, action, data, world, x, y, z, oldData, oldExtra, amount, meta);
    }

    public LogEntry withAmount(int amount, String meta) {
        return new LogEntry(time, type, player, uuid, action, data, world, x, y, z, oldData, oldExtra, amount, meta);
    }

    /**
     * Replaces only the player name; uuid is kept as it was.
     */
    public LogEntry withUser(String player) {
        return new LogEntry(time, type, player, uuid, action, data, world, x, y, z, oldData, oldExtra, amount, meta);
    }

    /** Overrides the event location. */
    public LogEntry withLocation(String world, int x, int y, int z) {
        return new LogEntry(time, type, player, uuid, action, data, world, x, y, z, oldData, oldExtra, amount, meta);
    }
}
