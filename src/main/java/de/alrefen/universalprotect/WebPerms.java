/*
 * Resolves dashboard ACL data into per-UUID permission node sets, keeps an expanded copy for has()
 * lookups, and saves and loads grants as a JSON file. Every path keeps only nodes listed in NODES
 * and only UUIDs matching the lower-case pattern. build turns a tree of groups and members into
 * grants, save, load and delete manage the file, and set publishes expanded grants through a
 * volatile immutable map that is replaced whole.
 */
package de.alrefen.universalprotect;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Dashboard-granted permissions: filters to the plugin's own nodes, enforces
 * the admin implies-permissions rule, and persists the grant set.
 */
public final class WebPerms {

    /**
     * Static-only holder, never instantiated.
     */
    private WebPerms() {}

    /** Every node the ACL may grant. */
    public static final List<String> NODES = List.of(
            "universalprotect.use",
            "universalprotect.rollback",
            "universalprotect.alerts",
            "universalprotect.investigate",
            "universalprotect.audit",
            "universalprotect.manage",
            "universalprotect.purge",
            "universalprotect.admin",
            "universalprotect.web",
            "universalprotect.networking");

    /**
     * Nodes that admin grants. The admin, web and networking nodes are not implied by it.
     */
    private static final Set<String> ADMIN_IMPLIES = Set.of(
            "universalprotect.use",
            "universalprotect.rollback",
            "universalprotect.alerts",
            "universalprotect.investigate",
            "universalprotect.audit",
            "universalprotect.manage",
            "universalprotect.purge");

    /**
     * Accepts only lower-case hex, so callers must lower-case a UUID before validating it.
     */
    private static final Pattern UUID_RE =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /** uuid -> granted nodes (admin implies expanded, use implied). */
    private static volatile Map<String, Set<String>> expanded = Map.of();

    /** Replace the resolved grants. */
    public static void set(Map<String, Set<String>> raw) {
        // Each set is copied, so the caller's sets are never modified.
        Map<String, Set<String>> m = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : raw.entrySet()) {
            Set<String> s = new HashSet<>(e.getValue());
            // Admin expands to all seven implied nodes, for example {admin} becomes {admin, use,
            // rollback, alerts, investigate, audit, manage, purge}.
            if (s.contains("universalprotect.admin")) {
                s.addAll(ADMIN_IMPLIES);
            }
            // Holding any implied node adds use, so {purge} becomes {purge, use}. web or
            // networking alone adds nothing.
            for (String n : ADMIN_IMPLIES) {
                if (s.contains(n)) {
                    s.add("universalprotect.use");
                    break;
                }
            }
            // Empty sets are dropped. Keys are lower-cased, so two keys differing only in case
            // collapse into one, and whichever is iterated last wins.
            if (!s.isEmpty()) {
                m.put(e.getKey().toLowerCase(Locale.ROOT), s);
            }
        }
        expanded = Map.copyOf(m);
    }

    /** Whether the UUID has a granted node. */
    public static boolean has(String uuid, String node) {
        // A null UUID or node is simply not granted. The lookup is case-insensitive on the UUID
        // because stored keys are lower-case.
        if (uuid == null || node == null) return false;
        Set<String> s = expanded.get(uuid.toLowerCase(Locale.ROOT));
        return s != null && s.contains(node);
    }

    static boolean validUuid(String u) {
        return u != null && UUID_RE.matcher(u).matches();
    }

    // ---- persistence + resolution ----------------------------------------------

    /** Build the per-UUID grant set from the ACL tree; uuids are lower-cased
     *  and invalid ones skipped. */
    static Map<String, Set<String>> build(Map<String, Object> root) {
        // Groups need a String name and a perms list. Unknown nodes are dropped, and a later group
        // with the same name replaces an earlier one.
        Map<String, Set<String>> groups = new HashMap<>();
        Object g = root.get("groups");
        if (g instanceof List<?> gl) {
            for (Object o : gl) {
                if (o instanceof Map<?, ?> gm) {
                    Object name = gm.get("name");
                    Object perms = gm.get("perms");
                    if (name instanceof String && perms instanceof List<?> pl) {
                        Set<String> set = new HashSet<>();
                        for (Object p : pl) {
                            if (p instanceof String ps && NODES.contains(ps)) {
                                set.add(ps);
                            }
                        }
                        groups.put((String) name, set);
                    }
                }
            }
        }
        // Insertion order follows the members list.
        Map<String, Set<String>> out = new LinkedHashMap<>();
        Object m = root.get("members");
        if (m instanceof List<?> ml) {
            for (Object o : ml) {
                if (o instanceof Map<?, ?> mm) {
                    Object uuid = mm.get("uuid");
                    Object gs = mm.get("groups");
                    if (uuid instanceof String u && gs instanceof List<?> gl2) {
                        String id = u.toLowerCase(Locale.ROOT);
                        // UUIDs are lower-cased before validation, so upper-case input is accepted
                        // while malformed values are skipped.
                        if (!validUuid(id)) {
                            continue;
                        }
                        Set<String> nodes = new HashSet<>();
                        for (Object gn : gl2) {
                            // A member's nodes are the union of its known groups. Unknown group
                            // names are ignored.
                            if (gn instanceof String gname && groups.containsKey(gname)) {
                                nodes.addAll(groups.get(gname));
                            }
                        }
                        // Members with no nodes are left out, and the map is capped at 5000
                        // entries. Below the cap, a repeated UUID replaces its earlier entry; once
                        // full, both new and repeated UUIDs are ignored.
                        if (!nodes.isEmpty() && out.size() < 5000) {
                            out.put(id, nodes);
                        }
                    }
                }
            }
        }
        return out;
    }

    private static File file(File dir) {
        return new File(dir, "web-perms.json");
    }

    /** Persist the granted map {version, perms} — uuid -> [nodes]. */
    static void save(File dir, long version, Map<String, Set<String>> perms) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("version", version);
        Map<String, Object> p = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : perms.entrySet()) {
            // Nodes are sorted so the same grants always serialise identically.
            List<String> l = new ArrayList<>(e.getValue());
            java.util.Collections.sort(l);
            p.put(e.getKey(), l);
        }
        root.put("perms", p);
        Path target = file(dir).toPath();
        // Writing to a sibling temp file and then moving it over the target means a reader never
        // sees a half-written file.
        Path tmp = target.resolveSibling("web-perms.json.tmp");
        Files.writeString(tmp, WebJson.write(root), StandardCharsets.UTF_8);
        try {
            // Restricts the file to owner read and write where POSIX permissions are supported.
            // Elsewhere the default permissions remain.
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {}
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Load the granted map (uuid -> nodes) and return its snapshot version. */
    static long load(File dir, Map<String, Set<String>> perms) {
        // Entries are added to the caller's map. The method returns -1 for a missing file, a file
        // over 4,000,000 bytes, or a read or parse failure.
        File f = file(dir);
        if (!f.isFile() || f.length() > 4_000_000L) {
            return -1;
        }
        try {
            Map<String, Object> root = WebJson.parseObject(Files.readString(f.toPath(), StandardCharsets.UTF_8));
            Object p = root.get("perms");
            if (p instanceof Map<?, ?> pm) {
                for (Map.Entry<?, ?> e : pm.entrySet()) {
                    // Keys are not lower-cased here, so only lower-case UUID keys survive,
                    // matching what save writes from lower-cased grants.
                    if (e.getKey() instanceof String k && validUuid(k) && e.getValue() instanceof List<?> l) {
                        Set<String> set = new HashSet<>();
                        for (Object o : l) {
                            if (o instanceof String s && NODES.contains(s)) {
                                set.add(s);
                            }
                        }
                        if (!set.isEmpty()) {
                            perms.put(k, set);
                        }
                    }
                }
            }
            // A file without a version field also yields -1.
            return WebJson.lng(root, "version", -1L);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Delete any persisted grant set. */
    static void delete(File dir) {
        try {
            // A missing file is not an error, and I/O failures are ignored.
            Files.deleteIfExists(file(dir).toPath());
        } catch (IOException ignored) {}
    }
}
