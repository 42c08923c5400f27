/*
 * Groups log types into named categories for archiving and usage reports. The static tables are
 * built once, in insertion order, mapping each category to its types and display label. Usage rows
 * from USAGE_SQL go through read, which sums them per category, and then scale, which fits them to
 * the real file size. whereFor turns a category into an SQL filter, and normalize maps user input
 * onto category names. Audit is never offered by names and is rejected by whereFor.
 */
package de.alrefen.universalprotect;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Long-term storage categories: what to offload when the database grows. */
public final class LogStorage {

    /** Catch-all category for uncategorized/unknown types — shown in usage. */
    public static final String OTHER = "other";

    /** Audit logs are excluded from {@link #names()} and {@link #whereFor}. */
    public static final String AUDIT = "audit";

    /** Category → log type names it forms. Unassigned types fall into {@link #OTHER}. */
    private static final Map<String, List<String>> CATEGORIES = new LinkedHashMap<>();
    /**
     * Also holds a label for OTHER, which has no type list, so categoryOf can return OTHER while
     * whereFor rejects it.
     */
    private static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        // Insertion order here is the display order returned by names().
        add("blocks", "Block Logs", "block");
        add("containers", "Container Logs", "container", "inventory");
        add("items", "Item Logs", "item");
        add("entities", "Entity Logs", "kill", "spawn", "death", "frame");
        add("chat", "Chat Logs", "chat", "command");
        add("players", "Player Logs", "session", "teleport", "username");
        add("interactions", "Interaction Logs", "interact", "sign");
        add("audit", "Audit Logs", "audit");
        LABELS.put(OTHER, "Other Logs");
    }

    /**
     * If a type were listed in two categories, categoryOf would assign it to the one added first.
     */
    private static void add(String name, String label, String... types) {
        CATEGORIES.put(name, List.of(types));
        LABELS.put(name, label);
    }

    /** SQL aggregating per-type row counts and an approximate byte size from the column lengths. */
    public static final String USAGE_SQL =
            "SELECT type, COUNT(*), SUM(48 + COALESCE(length(data), 0) + COALESCE(length(old_data), 0)"
                    + " + COALESCE(length(old_extra), 0) + COALESCE(length(meta), 0)"
                    + " + COALESCE(length(player_name), 0) + COALESCE(length(world), 0)"
                    + " + COALESCE(length(action), 0)) FROM logs GROUP BY type";

    /** Usage of one category: rows and (plaintext-based) approximate on-disk bytes. */
    public record Usage(String category, long rows, long bytes) {}

    private LogStorage() {}

    /** Categories offered for archiving, in display order. */
    public static List<String> names() {
        List<String> out = new ArrayList<>();
        for (String c : CATEGORIES.keySet()) if (!c.equals(AUDIT)) out.add(c);
        return out;
    }

    /** Resolves user input (e.g. "blocks", "block-logs", "block") to a category name; null if unknown. */
    public static String normalize(String input) {
        if (input == null) return null;
        // For example "Block_Logs" becomes "block-logs", then "block", and matches "blocks"
        // through the added "s".
        String s = input.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (s.endsWith("-logs")) s = s.substring(0, s.length() - 5);
        for (String c : names()) {
            // Irregular plurals are mapped by hand. Audit is not in names(), so "audit" returns
            // null.
            if (c.equals(s) || c.equals(s + "s") || (c.equals("entities") && s.equals("entity"))
                    || (c.equals("interactions") && s.equals("interaction"))) return c;
        }
        return null;
    }

    /** Human display label ("Block Logs") for a category name. */
    public static String label(String category) {
        // Unknown categories show their raw name.
        return LABELS.getOrDefault(category, category);
    }

    /** Category a log type belongs to ({@link #OTHER} for uncategorized/unknown). */
    public static String categoryOf(String type) {
        if (type == null) return OTHER;
        for (Map.Entry<String, List<String>> e : CATEGORIES.entrySet()) {
            if (e.getValue().contains(type)) return e.getKey();
        }
        return OTHER;
    }

    /** SQL row filter selecting a category, optionally bounded to rows older than a time. */
    public static String whereFor(String category, long untilMillis) {
        List<String> types = CATEGORIES.get(category);
        // Throws for unknown names, for OTHER, which has no type list, and for audit.
        if (types == null || category.equals(AUDIT)) throw new IllegalArgumentException("Unknown category: " + category);
        StringBuilder sb = new StringBuilder("type IN (");
        for (int i = 0; i < types.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append('\'').append(types.get(i)).append('\'');
        }
        sb.append(')');
        // A bound of 0 or less means no time limit. For example whereFor("chat", 1000) gives "type
        // IN ('chat', 'command') AND time_millis < 1000".
        if (untilMillis > 0) sb.append(" AND time_millis < ").append(untilMillis);
        return sb.toString();
    }

    /** Aggregates the {@link #USAGE_SQL} result into per-category usage, largest first. */
    public static List<Usage> read(ResultSet rs) throws SQLException {
        Map<String, long[]> sums = new LinkedHashMap<>();
        while (rs.next()) {
            // Every unknown type adds into the single OTHER bucket.
            long[] a = sums.computeIfAbsent(categoryOf(rs.getString(1)), k -> new long[2]);
            a[0] += rs.getLong(2);
            a[1] += rs.getLong(3);
        }
        List<Usage> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            out.add(new Usage(e.getKey(), e.getValue()[0], e.getValue()[1]));
        }
        // Sorted by estimated bytes, largest first.
        out.sort((x, y) -> Long.compare(y.bytes(), x.bytes()));
        return out;
    }

    /** Scales plaintext-based byte estimates so they sum to the real on-disk file size. */
    public static List<Usage> scale(List<Usage> in, long fileSize) {
        long sum = 0;
        for (Usage u : in) sum += u.bytes();
        // The input is returned unchanged when there is no file size or nothing to distribute.
        if (fileSize <= 0 || sum <= 0) return in;
        List<Usage> out = new ArrayList<>();
        // Proportional share of the file; for example estimates of 300 and 100 with an 800-byte
        // file become 600 and 200.
        for (Usage u : in) out.add(new Usage(u.category(), u.rows(), Math.round(u.bytes() * (double) fileSize / sum)));
        return out;
    }

    /** Human byte size (binary units). */
    public static String format(long bytes) {
        // Each tier picks the largest unit the value reaches; for example 1536 bytes prints as "2
        // KB" because %.0f rounds 1.5 up.
        if (bytes >= 1073741824L) return String.format(Locale.ROOT, "%.2f GB", bytes / 1073741824d);
        if (bytes >= 1048576L) return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576d);
        if (bytes >= 1024L) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024d);
        return bytes + " B";
    }
}
