/*
 * Parses a plain-text blacklist file into four lookup collections and tests log entries against
 * them. load() creates the file with a commented header when it is missing, sorts every line into
 * users, command prefixes, ids, or id-per-user pairs, then swaps the new collections in.
 * reloadIfChanged() reruns load() only when the file's modification time differs from the one last
 * read. isBlocked() checks users first, then commands for command entries, and otherwise ids taken
 * from the entry's data by idOf().
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Users, commands and ids read from blacklist.txt; entries matching them are ignored.
 */
public final class Blacklist {

    private static final String HEADER = """
            // UniversalProtect blacklist.txt - one entry per line, reloaded automatically when changed.
            //   Notch                        ignore a user (also #tnt, #dispenser, ...)
            //   /login                       ignore a command (prefix match)
            //   minecraft:stone              ignore a block / entity / item
            //   minecraft:shears@#dispenser  ignore the id only when done by this user
            """;

    private final File file;
    /**
     * -1 never equals a real modification time, so the first reloadIfChanged() loads as long as
     * the file exists.
     */
    private volatile long lastModified = -1L;
    /**
     * Each field is replaced with a fresh collection rather than changed in place, so isBlocked()
     * can read it without taking the lock load() holds.
     */
    private volatile Set<String> users = Set.of();
    private volatile List<String> commands = List.of();
    private volatile Set<String> ids = Set.of();
    private volatile Map<String, Set<String>> idUsers = Map.of();

    public Blacklist(File dataFolder) {
        this.file = new File(dataFolder, "blacklist.txt");
    }

    public synchronized void load() {
        try {
            if (!file.exists()) {
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                // The header lines all start with "//", so a freshly written file parses to empty
                // collections.
                Files.writeString(file.toPath(), HEADER, StandardCharsets.UTF_8);
            }
            Set<String> u = new HashSet<>();
            List<String> c = new ArrayList<>();
            Set<String> i = new HashSet<>();
            Map<String, Set<String>> iu = new HashMap<>();
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String s = line.trim();
                // "# text" and a lone "#" are comments, but "#tnt" has no space after '#' and is
                // kept as a user name.
                if (s.isEmpty() || s.startsWith("//") || s.startsWith("# ") || s.equals("#")) continue;
                // Entries are compared case-insensitively because isBlocked() lowercases player
                // names and data the same way.
                s = s.toLowerCase(Locale.ROOT);
                // id@user - the id, but only when done by this user
                int at = s.indexOf('@');
                // '@' must have text on both sides. "@x" or "x@" falls through and is parsed as a
                // command, id or user, and so does a command line such as "/tp @p".
                if (at > 0 && at < s.length() - 1 && !s.startsWith("/")) {
                    String id = normalizeId(s.substring(0, at));
                    iu.computeIfAbsent(id, k -> new HashSet<>()).add(s.substring(at + 1));
                } else if (s.startsWith("/")) {
                    // The leading slash is dropped here and in isBlocked(), so "/login" and a
                    // logged "login" compare equal.
                    c.add(s.substring(1));
                } else if (s.indexOf(':') > 0) {
                    // Only lines with a colon after the first character count as ids; a bare
                    // "stone" falls through and becomes a user name.
                    i.add(normalizeId(s));
                } else {
                    u.add(s);
                }
            }
            this.users = u;
            this.commands = c;
            this.ids = i;
            this.idUsers = iu;
            this.lastModified = file.lastModified();
        } catch (IOException ignored) {
        }
    }

    public void reloadIfChanged() {
        // A missing file is not reloaded, so the last loaded lists stay in effect after the file
        // is deleted.
        if (file.exists() && file.lastModified() != lastModified) load();
    }

    private static String normalizeId(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        // For example, "shears" becomes "minecraft:shears", while "mymod:thing" stays as it is.
        return s.indexOf(':') < 0 ? "minecraft:" + s : s;
    }

    /** true = this entry is blacklisted */
    public boolean isBlocked(LogEntry entry) {
        String player = entry.player() == null ? null : entry.player().toLowerCase(Locale.ROOT);
        // A blacklisted user hides every entry of theirs, whatever the action.
        if (player != null && users.contains(player)) return true;
        if (Actions.COMMAND.equals(entry.action())) {
            String cmd = entry.data() == null ? "" : entry.data().toLowerCase(Locale.ROOT);
            if (cmd.startsWith("/")) cmd = cmd.substring(1);
            for (String c : commands) {
                // The prefix must end at a space, so entry "login" matches "/login secret" but not
                // "/loginhelp".
                if (cmd.equals(c) || cmd.startsWith(c + " ")) return true;
            }
            // Command entries never reach the id checks below, even when no command prefix
            // matched.
            return false;
        }
        String id = idOf(entry);
        if (id == null) return false;
        if (ids.contains(id)) return true;
        Set<String> onlyFor = idUsers.get(id);
        // An id@user pair blocks only when the entry has a player and it is one of the users
        // listed for that id.
        return onlyFor != null && player != null && onlyFor.contains(player);
    }

    /** the block/entity/item an entry is about, as a "minecraft:..." id */
    private static String idOf(LogEntry entry) {
        String data = entry.data();
        if (data == null || data.isEmpty()) return null;
        String a = entry.action();
        if (Actions.BLOCK.contains(a)) {
            // Block data beginning "frame:" yields no id, so id entries never block it.
            return data.startsWith("frame:") ? null : Actions.blockId(data);
        }
        if (Actions.KILL.equals(a) || Actions.SPAWN.equals(a)) {
            int c = data.indexOf(':');
            // Only the text before the first colon is used, e.g. data "zombie:named" gives
            // "minecraft:zombie".
            return normalizeId(c > 0 ? data.substring(0, c) : data);
        }
        if (Actions.CONTAINER.contains(a) || Actions.INVENTORY.contains(a) || Actions.ITEM_ALL.contains(a)) {
            int sp = data.indexOf(' ');
            // Item data is cut at the first space, e.g. "diamond 5" gives "minecraft:diamond".
            return normalizeId(sp > 0 ? data.substring(0, sp) : data);
        }
        if (Actions.USE.equals(a)) {
            return normalizeId(data);
        }
        return null;
    }
}
