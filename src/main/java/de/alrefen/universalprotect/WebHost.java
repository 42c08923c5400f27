/*
 * Declares what the web interface asks of the server platform it runs on: identity and versions,
 * logging and the audit trail, settings, live snapshots, loaded worlds and database access.
 * Optional features such as map sampling, permission sync, WorldGuard regions, chat and rollback
 * have defaults that report the feature as absent. A platform therefore implements only what it
 * supports. Chunk data flows both ways: the host reports changes through the ChunkSink registered
 * with setChunkSink, and the web side asks for samples through sampleChunks and receives them by
 * callback.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The web interface talks to the server through this and nothing else.
 *
 * Everything that a platform does differently is reduced to a method here, so the
 * web code itself is free of platform types.
 */
public interface WebHost {

    /** Which optional panels are shown, and what else the host knows about itself. */
    record Config(boolean enabled, String url, String serverName,
                  boolean positions, boolean feed, boolean chat, boolean lookup,
                  boolean dbInfo, boolean dbMaintenance,
                  int retentionDays, Set<String> hidden,
                  boolean map, boolean permissions, boolean chatSend, boolean rollback) {}

    /** A point-in-time view of the running server. */
    record Player(String uuid, String name, String world, int x, int y, int z) {}
    /**
     * Memory is in megabytes and uptime in seconds. Player coordinates are block positions, which
     * WebMap shifts right by four to get chunk coordinates.
     */
    record Snapshot(int online, int max, double tps, double mspt, int memUsedMb,
                    int memMaxMb, long uptimeSec, List<Player> players) {}

    /** A chunk to render for the live map. */
    record ChunkRef(String world, int cx, int cz) {}

    /** The sampled view of one chunk: 1024 bytes, four per column at (z*16 + x)*4. */
    record ChunkData(String world, int cx, int cz, byte[] data) {}

    /**
     * Receives chunk changes from server-side hooks, on the platforms that have
     * them.
     */
    interface ChunkSink {
        /**
         * In WebMap, an edit schedules the chunk after a delay, while a non-edit mark is dropped
         * if the chunk was sent recently.
         */
        void dirty(String world, int cx, int cz, boolean edit);
    }

    /** Identifies the platform. */
    String platform();
    String pluginVersion();
    String mcVersion();

    /** The folder the interface keeps its own data in. */
    File dataDir();

    void info(String message);
    void warn(String message);

    /** Appends one line to the server's audit trail. */
    void audit(String player, String text);

    /** What the local host provides right now. */
    Config config();

    /**
     * Builds a snapshot of the server and hands it over. May be async; the consumer
     * runs on whatever thread gathered the data.
     */
    void snapshot(Consumer<Snapshot> consumer);

    /** The worlds the host currently has loaded. */
    List<String> worlds();

    /** The database, reduced to the calls the web interface needs. */
    WebDb db();

    /**
     * Registers where chunk-edit events should be reported.
     * Default is a no-op so a platform without such hooks still works.
     */
    default void setChunkSink(ChunkSink sink) {}

    /**
     * Samples the chunks to render and hands the result to "done". Entries with
     * missing or malformed data are skipped by the caller.
     *
     * By default no chunks are sampled and an empty list is handed over.
     */
    default void sampleChunks(List<ChunkRef> refs, Consumer<List<ChunkData>> done) {
        // Completes synchronously on the caller's thread with an immutable empty list, so
        // WebMap.collect finds no data and returns no uploads.
        done.accept(java.util.List.of());
    }

    /**
     * Pushes group permissions from the browser to the host's permission system.
     * Optional: the default does nothing.
     */
    default void applyPermissions(java.util.Map<String, java.util.Set<String>> perms) {}

    /** True when WorldGuard is available. */
    default boolean worldGuardAvailable() {
        return false;
    }

    /** True when WorldEdit is available. */
    default boolean worldEditAvailable() {
        return false;
    }

    /** Every WorldGuard region on the server, flattened. Null when not supported. */
    default java.util.List<java.util.Map<String, Object>> worldGuardRegions() {
        // Null, unlike an empty list, means the host cannot list regions at all.
        return null;
    }

    /**
     * Broadcasts one line into the game chat under the given name. Optional: the
     * default does nothing.
     */
    default void chatBroadcast(String from, String text) {}

    /**
     * Where the web interface rolls edits back, or null when this host cannot.
     */
    default WebRollback.Port rollbackPort() {
        return null;
    }
}
