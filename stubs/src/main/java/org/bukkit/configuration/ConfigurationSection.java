/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/** Nested values by dotted path; a value missing here falls back to the root's defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    /** Only on a root: the defaults its paths fall back to. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private Object raw(String path) {
        ConfigurationSection s = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof ConfigurationSection c)) return null;
            s = c;
        }
        return s.map.get(parts[parts.length - 1]);
    }

    public Object getDefault(String path) {
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    /**
     * Counts only values really stored, even when the root's copyDefaults option is on; Bukkit
     * then answers true for a path that has just a default.
     */
    public boolean isSet(String path) { return raw(path) != null; }
    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        Object v = raw(path);
        return v == null ? def : v;
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection s = this;
        if (dot >= 0) {
            String parent = path.substring(0, dot);
            s = raw(parent) instanceof ConfigurationSection c ? c : value == null ? null : createSection(parent);
            if (s == null) return;
        }
        String last = path.substring(dot + 1);
        if (value == null) s.map.remove(last);
        else if (value instanceof Map<?, ?> m) {
            ConfigurationSection c = s.createSection(last);
            m.forEach((k, v) -> c.set(String.valueOf(k), v));
        } else if (value instanceof Object[] arr) s.map.put(last, new ArrayList<>(Arrays.asList(arr)));
        else s.map.put(last, value);
    }

    /** A new, empty section at the path (replacing what stood there). */
    public ConfigurationSection createSection(String path) {
        String[] parts = path.split("\\.");
        ConfigurationSection s = this;
        for (int i = 0; i < parts.length; i++) {
            Object o = s.map.get(parts[i]);
            ConfigurationSection c = o instanceof ConfigurationSection x && i < parts.length - 1 ? x : null;
            if (c == null) {
                c = new ConfigurationSection(root, (s.fullPath.isEmpty() ? "" : s.fullPath + ".") + parts[i]);
                s.map.put(parts[i], c);
            }
            s = c;
        }
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = raw(path);
        if (v != null) return v instanceof ConfigurationSection c ? c : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public void addDefault(String path, Object value) {
        if (root.defaults == null) root.defaults = new ConfigurationSection();
        root.defaults.set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    public String getString(String path) {
        Object d = getDefault(path);
        return getString(path, d == null ? null : String.valueOf(d));
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null || v instanceof ConfigurationSection ? def : String.valueOf(v);
    }

    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack s ? s : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every non-null element is turned into text, maps included, while Bukkit keeps only
        // strings and primitive wrappers such as numbers and booleans and skips the rest.
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }

    /** Plain maps and lists of this section, with defaults merged in when asked. */
    public Map<String, Object> values(boolean withDefaults) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (withDefaults && root.defaults != null) {
            ConfigurationSection d = fullPath.isEmpty() ? root.defaults : root.defaults.getConfigurationSection(fullPath);
            if (d != null) out.putAll(d.values(false));
        }
        map.forEach((k, v) -> {
            if (v instanceof ConfigurationSection c) {
                Map<String, Object> inner = c.values(withDefaults);
                out.put(k, inner);
            } else out.put(k, v);
        });
        return out;
    }
}
