/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML; serializable objects are written as maps tagged with {@code ==: <class>}. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TAG = "==";

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(d), d);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            y.load(file);
        } catch (Exception e) {
            if (Bukkit.getServer() != null) Bukkit.getLogger().severe("Cannot load " + file + ": " + e);
        }
        return y;
    }

    @Override
    public String saveToString() {
        Map<String, Object> v = values(options().copyDefaults());
        return v.isEmpty() ? "" : yaml().dump(out(v));
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object o = yaml().load(contents);
        // A top level that is not a map gives an empty configuration with no error, where Bukkit
        // throws InvalidConfigurationException.
        if (o instanceof Map<?, ?> m) m.forEach((k, v) -> set(String.valueOf(k), in(v)));
    }

    private static Object out(Object v) {
        if (v instanceof ConfigurationSerializable s) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(TAG, s.getClass().getName());
            s.serialize().forEach((k, x) -> m.put(k, out(x)));
            return m;
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> r.put(String.valueOf(k), out(x)));
            return r;
        }
        if (v instanceof Object[] a) v = List.of(a);
        if (v instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object x : l) r.add(out(x));
            return r;
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object in(Object v) {
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> r = new LinkedHashMap<>();
            m.forEach((k, x) -> r.put(String.valueOf(k), in(x)));
            // Only tagged ItemStack maps become objects again; other tagged classes stay plain
            // maps, unlike Bukkit, which rebuilds any registered serializable class.
            if (ItemStack.class.getName().equals(r.get(TAG))) return ItemStack.deserialize(r);
            return r;
        }
        if (v instanceof List<?> l) {
            List<Object> r = new ArrayList<>();
            for (Object x : l) r.add(in(x));
            return r;
        }
        return v;
    }
}
