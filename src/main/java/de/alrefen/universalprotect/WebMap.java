/*
 * Schedules, samples and packs chunk views for the browser's live map. Two concurrent maps hold
 * the shared state: due maps each chunk to the earliest time it may be sent, and sent records when
 * it was last packed. dirty, touched and players merge times into due, keeping the earlier one.
 * collect takes up to twelve chunks whose time has come, removes them, has the host sample them,
 * and turns the result into per-world upload bodies while recording each chunk in sent. retry
 * undoes that record for a body that failed, so its chunks come due again.
 */
package de.alrefen.universalprotect;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/**
 * The live map: remembers which chunks are due to be described to the browser,
 * samples them through the host and packs them into upload bodies.
 *
 * Chunks around players are kept current; a chunk that was sent recently is only
 * sent again after an edit or once the refresh interval has passed.
 *
 * The view is 1024 bytes per chunk (four per column), deflated and sent as one
 * base64 string. Heights are stored with a +2048 bias in two bytes.
 */
public final class WebMap implements WebHost.ChunkSink {

    /**
     * A radius of 8 covers a 17 by 17 square, which is 289 chunks per player.
     */
    static final int RADIUS = 8;              // chunks around a player worth keeping current
    static final int BATCH = 12;              // chunks gathered per collection
    /**
     * A collection takes at most BATCH chunks, so while BATCH stays below POST_MAX each world
     * yields a single body.
     */
    static final int POST_MAX = 150;          // chunks per upload, so a body stays small
    // A chunk sent within this time is not marked again unless it was edited.
    static final long REFRESH_MS = 10 * 60 * 1000L;
    // How long an edited chunk waits before it is sent.
    static final long EDIT_DELAY_MS = 15_000;
    /**
     * Caps the number of keys in due. sent is cleared once it grows past twice this, 120000
     * entries.
     */
    private static final int MAX_TRACKED = 60_000;

    private final WebHost host;

    private record Key(String world, int x, int z) {}

    /**
     * Holds the due time in epoch milliseconds for each chunk. Merges keep the minimum, so the
     * earliest request wins.
     */
    private final ConcurrentHashMap<Key, Long> due = new ConcurrentHashMap<>();
    // When each chunk was last described to the browser.
    private final ConcurrentHashMap<Key, Long> sent = new ConcurrentHashMap<>();

    public WebMap(WebHost host) {
        this.host = host;
    }

    @Override
    public void dirty(String world, int cx, int cz, boolean edit) {
        // Ignore missing or overlong world names.
        if (world == null || world.isEmpty() || world.length() > 128) {
            return;
        }
        long now = System.currentTimeMillis();
        Key k = new Key(world, cx, cz);
        if (!edit) {
            // Without an edit, a chunk sent recently is not worth sending again.
            Long last = sent.get(k);
            // Only non-edit marks consult sent, so an edit is scheduled even right after a send.
            if (last != null && now - last < REFRESH_MS) {
                return;
            }
        }
        // When due is full, unknown chunks are dropped, but chunks already due can still have
        // their time moved.
        if (due.size() >= MAX_TRACKED && !due.containsKey(k)) {
            return;
        }
        // Example: an edit at now=1000 asks for 16000, but a non-edit mark at 2000 then merges to
        // 2000, so an area mark can bring an edit's send forward.
        long at = edit ? now + EDIT_DELAY_MS : now;
        due.merge(k, at, Math::min);
    }

    /**
     * A player touched this chunk just now; send it in about two seconds.
     */
    public void touched(String world, int cx, int cz) {
        if (world == null || world.isEmpty() || world.length() > 128) {
            return;
        }
        Key k = new Key(world, cx, cz);
        if (due.size() >= MAX_TRACKED && !due.containsKey(k)) {
            return;
        }
        // Skips the sent check and schedules the chunk two seconds out. A chunk already due sooner
        // keeps its earlier time.
        due.merge(k, System.currentTimeMillis() + 2000, Math::min);
    }

    /**
     * Marks the chunks around every player.
     */
    public void players(List<WebHost.Player> players) {
        for (WebHost.Player p : players) {
            if (p.world() == null || p.world().isEmpty()) {
                continue;
            }
            // The arithmetic shift floors negatives too: block x=-1 gives chunk -1, and x=31 gives
            // chunk 1.
            int pcx = p.x() >> 4;
            int pcz = p.z() >> 4;
            for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                    dirty(p.world(), pcx + dx, pcz + dz, false);
                }
            }
        }
    }

    public int pending() {
        return due.size();
    }

    /** Forgets all due and delivery times. */
    public void clear() {
        due.clear();
        sent.clear();
    }

    /**
     * Gathers what is due and returns the requests that deliver it, split so no
     * single body grows too large. Waits up to eight seconds for the host to sample.
     */
    public List<java.util.Map<String, Object>> collect() {
        long now = System.currentTimeMillis();
        List<WebHost.ChunkRef> refs = new ArrayList<>();
        // ConcurrentHashMap iteration follows no order by due time, so the twelve picked are any
        // twelve that are due, not the oldest.
        for (var e : due.entrySet()) {
            if (e.getValue() > now) {
                continue;
            }
            refs.add(new WebHost.ChunkRef(e.getKey().world(), e.getKey().x(), e.getKey().z()));
            if (refs.size() >= BATCH) {
                break;
            }
        }
        if (refs.isEmpty()) {
            return List.of();
        }
        for (WebHost.ChunkRef r : refs) {
            due.remove(new Key(r.world(), r.cx(), r.cz()));
        }
        // If sampling fails, the chunks are lost for this pass. They are re-marked
        // when players move, so a view stays roughly right without a retry queue.
        java.util.concurrent.CompletableFuture<List<WebHost.ChunkData>> f = new java.util.concurrent.CompletableFuture<>();
        try {
            // The host may complete the future on any thread. With a synchronous host it is
            // already complete when this returns.
            host.sampleChunks(refs, f::complete);
        } catch (RuntimeException e) {
            return List.of();
        }
        List<WebHost.ChunkData> data;
        try {
            data = f.get(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared, so the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return List.of();
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            return List.of();
        }
        if (data == null || data.isEmpty()) {
            return List.of();
        }
        // Once too many delivery times are tracked, forget them all. A forgotten
        // chunk is simply sent again, which costs bandwidth rather than correctness.
        if (sent.size() > MAX_TRACKED * 2) {
            sent.clear();
        }
        Map<String, List<Map<String, Object>>> byWorld = new LinkedHashMap<>();
        for (WebHost.ChunkData d : data) {
            // Anything but exactly 1024 bytes is skipped and not recorded in sent. Because it has
            // already left due, it returns only when something marks it again.
            if (d.data() == null || d.data().length != 16 * 16 * 4) {
                continue;
            }
            java.util.Map<String, Object> c = new java.util.LinkedHashMap<>();
            c.put("x", d.cx());
            c.put("z", d.cz());
            c.put("d", Base64.getEncoder().encodeToString(deflate(d.data())));
            byWorld.computeIfAbsent(d.world(), w -> new ArrayList<>()).add(c);
            // Recorded as sent before the upload happens. retry removes this entry if the body
            // fails.
            sent.put(new Key(d.world(), d.cx(), d.cz()), now);
        }
        List<java.util.Map<String, Object>> posts = new ArrayList<>();
        for (var e : byWorld.entrySet()) {
            List<Map<String, Object>> all = e.getValue();
            // Splits a world's list into bodies of at most POST_MAX chunks: 320 chunks would give
            // 150, 150 and 20. The subList is copied so each body stands alone.
            for (int i = 0; i < all.size(); i += POST_MAX) {
                java.util.Map<String, Object> post = new java.util.LinkedHashMap<>();
                post.put("w", e.getKey());
                post.put("chunks", new ArrayList<>(all.subList(i, Math.min(all.size(), i + POST_MAX))));
                posts.add(post);
            }
        }
        return posts;
    }

    /**
     * Marks the chunks of a body that did not get through as changed again, so the
     * next collection sends them.
     */
    public void retry(java.util.Map<String, Object> post) {
        Object w = post.get("w");
        Object cs = post.get("chunks");
        // Anything not shaped like a body from collect is ignored.
        if (!(w instanceof String world) || !(cs instanceof List<?> l)) {
            return;
        }
        for (Object o : l) {
            if (o instanceof Map<?, ?> m && m.get("x") instanceof Number x && m.get("z") instanceof Number z) {
                // The sent entry is removed first. Otherwise the non-edit dirty call would drop
                // the chunk as recently sent.
                sent.remove(new Key(world, x.intValue(), z.intValue()));
                dirty(world, x.intValue(), z.intValue(), false);
            }
        }
    }

    static byte[] deflate(byte[] in) {
        // Compresses at level 6, draining output a kilobyte at a time until the stream is
        // finished. end in finally releases the deflater's native memory even on failure.
        Deflater d = new Deflater(6);
        try {
            d.setInput(in);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 32);
            byte[] buf = new byte[1024];
            while (!d.finished()) {
                out.write(buf, 0, d.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            d.end();
        }
    }

    /**
     * Writes one sampled cell: colour class index, water depth, height (+2048 bias).
     */
    public static void put(byte[] data, int lx, int lz, int colour, int waterDepth, int y) {
        // Coordinates are masked to 0..15, so lx=3, lz=2 writes bytes 140 to 143. y=-64 becomes
        // 1984, stored high byte first as 0x07 and 0xC0. The clamp limits y to -2048..63487. The
        // colour keeps only its low eight bits, and the water depth is clamped to 0..255.
        int i = ((lz & 15) * 16 + (lx & 15)) * 4;
        int h = Math.max(0, Math.min(65535, y + 2048));
        data[i] = (byte) colour;
        data[i + 1] = (byte) Math.max(0, Math.min(255, waterDepth));
        data[i + 2] = (byte) (h >> 8);
        data[i + 3] = (byte) h;
    }

    /** True for worlds whose name contains "nether". */
    public static boolean hasRoof(String world) {
        // Locale.ROOT makes the lowercasing independent of the default locale, so "World_NETHER"
        // matches everywhere.
        return world != null && world.toLowerCase(java.util.Locale.ROOT).contains("nether");
    }
}
