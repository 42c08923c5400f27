/*
 * Receives each logged WorldEdit block change and a one-time notice when a session runs out of its
 * block budget.
 */
package de.alrefen.universalprotect;

/**
 * Receives committed WorldEdit block changes.
 */
public interface WorldEditSink {
    /**
     * worldIds holds the world id (possibly null) and the world name.
     */
    void change(String player, String uuid, String[] worldIds,
                int x, int y, int z, String before, String after);

    /** Fired once per session when an edit exceeds the per-session block budget. */
    void limit(String player, int maxBlocks);
}
