/*
 * Persists a queue of hand-back entries as tab-separated lines in pending-reclaim.txt inside the
 * data folder. Every public method re-reads the whole file, changes the list in memory and writes
 * it back; they are synchronized on the instance so calls through one instance do not interleave.
 * Entries older than KEEP_MS are dropped on every read and so vanish from the file on the next
 * write. I/O errors are swallowed: read returns what it collected and write leaves the file as it
 * was.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Queue of items waiting to be handed back, keyed by target player uuid.
 * Stored base64-encoded (free-text fields could contain anything) in
 * pending-reclaim.txt, pruned after 14 days.
 */
public final class PendingReclaim {

    private static final long KEEP_MS = 14L * 86_400_000L; // 14 days

    /**
     * time is the enqueue time in epoch milliseconds and drives the 14-day pruning.
     */
    public record Entry(String uuid, String player, String item, int amount, long time) {}

    private final File file;

    public PendingReclaim(File dataFolder) {
        this.file = new File(dataFolder, "pending-reclaim.txt");
    }

    private static String enc(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String s) {
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private List<Entry> read() {
        List<Entry> out = new ArrayList<>();
        if (!file.isFile()) return out;
        long now = System.currentTimeMillis();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Fields are uuid, base64 player, base64 item, amount and time; lines with fewer
                // than five fields are skipped.
                String[] f = line.split("\t");
                if (f.length < 5) continue;
                try {
                    // Bad base64 or bad numbers raise IllegalArgumentException
                    // (NumberFormatException is a subclass), so only that line is skipped.
                    Entry e = new Entry(f[0], dec(f[1]), dec(f[2]), Integer.parseInt(f[3]), Long.parseLong(f[4]));
                    if (now - e.time() < KEEP_MS) out.add(e);
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    private void write(List<Entry> list) {
        try {
            // An empty queue deletes the file instead of leaving an empty one.
            if (list.isEmpty()) {
                Files.deleteIfExists(file.toPath());
                return;
            }
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            List<String> lines = new ArrayList<>();
            for (Entry e : list) {
                // A null player is written as empty, so after reloading it comes back as "" rather
                // than null.
                lines.add(e.uuid() + "\t" + enc(e.player() == null ? "" : e.player())
                        + "\t" + enc(e.item()) + "\t" + e.amount() + "\t" + e.time());
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public synchronized void add(String uuid, String player, String item, int amount) {
        List<Entry> list = read();
        list.add(new Entry(uuid, player, item, amount, System.currentTimeMillis()));
        write(list);
    }

    /** Removes and returns everything queued for {@code uuid}. */
    public synchronized List<Entry> take(String uuid) {
        List<Entry> mine = new ArrayList<>();
        List<Entry> rest = new ArrayList<>();
        for (Entry e : read()) {
            if (e.uuid().equals(uuid)) mine.add(e);
            else rest.add(e);
        }
        // The file is rewritten only when something was taken, so a miss leaves it untouched,
        // expired lines included.
        if (!mine.isEmpty()) write(rest);
        return mine;
    }

    public synchronized int count() {
        // Counts only entries younger than 14 days.
        return read().size();
    }
}
