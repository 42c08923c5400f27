/* Stand-in of the Paper server console: loads the plug-in jar, then reads commands and verbs from standard input. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Console verbs; any other line is a server command run as the console ({@code up status} or
 * {@code /up status}). Each line runs on the main thread, except {@code wait}.
 */
public final class Console {
    /** One console verb, given the words after it. */
    public interface Verb {
        void run(String[] a) throws Exception;
    }

    private final Host host;
    private final Server server;
    private final Map<String, Verb> verbs = new LinkedHashMap<>();
    /** The line being run, as typed. */
    private String raw = "";

    public Console(Host host) {
        this.host = host;
        this.server = host.server;
        verbs.put("join", a -> {
            Player p = server.addPlayer(a[0]);
            server.print(p.getName() + " joined the game");
            // The join line is printed before the event and is always the same text, unlike Paper,
            // which prints the join message the event ends up with, or nothing when a listener
            // clears it.
            server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        });
        verbs.put("op", a -> {
            player(a[0]).setOp(true);
            server.print("Made " + a[0] + " a server operator");
        });
        verbs.put("perm", a -> player(a[0]).setPermission(a[1], a.length < 3 || Boolean.parseBoolean(a[2])));
        verbs.put("quit", a -> {
            Player p = player(a[0]);
            server.getPluginManager().callEvent(new PlayerQuitEvent(p));
            server.removePlayer(p);
            // The quit line is likewise a fixed text, where Paper prints the event's quit message,
            // which a listener may change or clear.
            server.print(p.getName() + " left the game");
        });
        verbs.put("as", a -> playerCommand(player(a[0]), String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
        verbs.put("tp", a -> player(a[0]).teleport(new Location(world(a[1]), d(a[2]), d(a[3]), d(a[4]))));
        verbs.put("block", a -> server.print(a[0] + " " + a[1] + " " + a[2] + " " + a[3] + ": "
                + world(a[0]).getBlockAt(i(a[1]), i(a[2]), i(a[3])).getBlockData().getAsString()));
        verbs.put("setblock", a -> world(a[0]).getBlockAt(i(a[1]), i(a[2]), i(a[3])).setBlockData(server.createBlockData(a[4])));
        verbs.put("inv", a -> server.print(a[0] + ": " + contents(player(a[0]).getInventory())));
        verbs.put("chest", a -> {
            if (!(world(a[0]).getBlockAt(i(a[1]), i(a[2]), i(a[3])).getState() instanceof Container c))
                throw new IllegalArgumentException("No container there");
            server.print(a[0] + " " + a[1] + " " + a[2] + " " + a[3] + ": " + contents(c.getInventory()));
        });
        verbs.put("entities", a -> {
            List<String> l = new ArrayList<>();
            for (Entity e : world(a[0]).getNearbyEntities(new Location(world(a[0]), d(a[1]), d(a[2]), d(a[3])), d(a[4]), d(a[4]), d(a[4]))) {
                Location at = e.getLocation();
                l.add(e.getName() + " at " + at.getX() + " " + at.getY() + " " + at.getZ()
                        + (e instanceof ItemFrame f ? " facing " + f.getFacing().name().toLowerCase(Locale.ROOT) + " holding "
                        + (f.getItem().isEmpty() ? "nothing" : f.getItem().getType().name().toLowerCase(Locale.ROOT)) : ""));
            }
            server.print(String.join(" ", Arrays.copyOfRange(a, 0, 5)) + ": " + (l.isEmpty() ? "(none)" : String.join(", ", l)));
        });
        verbs.put("signtext", a -> {
            if (!(world(a[0]).getBlockAt(i(a[1]), i(a[2]), i(a[3])).getState() instanceof Sign sign))
                throw new IllegalArgumentException("No sign there");
            List<String> l = new ArrayList<>();
            for (Side side : Side.values()) {
                List<String> lines = new ArrayList<>();
                for (Component c : sign.getSide(side).lines()) lines.add('"' + PlainTextComponentSerializer.plainText().serialize(c) + '"');
                l.add(side.name().toLowerCase(Locale.ROOT) + " " + String.join(" ", lines));
            }
            server.print(a[0] + " " + a[1] + " " + a[2] + " " + a[3] + ": " + String.join(", ", l));
        });
        verbs.put("tab", a -> {
            Player p = a.length > 1 ? server.getPlayerExact(a[0]) : null;
            // the raw rest of the line: a trailing space asks for the next argument
            String line = raw.substring(raw.indexOf(' ') + 1).stripLeading();
            if (p != null) line = line.substring(p.getName().length()).stripLeading();
            if (line.startsWith("/")) line = line.substring(1);
            server.print("completions: " + String.join(", ",
                    server.tabComplete(p == null ? server.getConsoleSender() : p, line)));
        });
        ActionVerbs.add(this, server);
        // a client mod of the player sends a plugin message (bytes in hex)
        verbs.put("message", a -> server.getMessenger().dispatchIncomingMessage(player(a[0]), a[1],
                java.util.HexFormat.of().parseHex(a.length > 2 ? a[2] : "")));
    }

    /** Adds a verb (for the verbs of further jobs). */
    public void verb(String name, Verb v) { verbs.put(name, v); }

    public Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player " + name + " online");
        return p;
    }

    public World world(String name) {
        World w = server.getWorld(name);
        if (w == null) throw new IllegalArgumentException("No world " + name);
        return w;
    }

    /** A player types a command; the leading slash is optional. PlayerCommandPreprocessEvent comes first, then the server runs it. */
    public void playerCommand(Player p, String line) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line.startsWith("/") ? line : "/" + line);
        server.getPluginManager().callEvent(e);
        // The command runs even when a listener cancelled the event, unlike Paper, which drops a
        // cancelled command; only a message a listener changed is taken over.
        server.dispatchCommand(p, e.getMessage().substring(1));
    }

    static int i(String s) { return Integer.parseInt(s); }
    static double d(String s) { return Double.parseDouble(s); }

    static String contents(Inventory inv) {
        List<String> l = new ArrayList<>();
        for (ItemStack s : inv.getContents()) if (s != null) l.add(s.getType().name().toLowerCase(Locale.ROOT) + " x" + s.getAmount());
        return l.isEmpty() ? "(empty)" : String.join(", ", l);
    }

    /** Runs one line; false for {@code stop}. */
    public boolean exec(String line) throws Exception {
        String t = line.trim();
        if (t.isEmpty() || t.startsWith("#")) return true;
        if (t.equals("stop")) return false;
        String[] w = t.split(" +");
        if (w[0].equals("wait")) {
            Thread.sleep(Long.parseLong(w[1]));
            return true;
        }
        Verb v = verbs.get(w[0].toLowerCase(Locale.ROOT));
        raw = line.stripLeading();
        server.getScheduler().sync(() -> {
            try {
                if (v != null) v.run(Arrays.copyOfRange(w, 1, w.length));
                else server.dispatchCommand(server.getConsoleSender(), t.startsWith("/") ? t.substring(1) : t);
            } catch (ArrayIndexOutOfBoundsException e) {
                server.print("Missing arguments for " + w[0]);
            } catch (IllegalArgumentException e) {
                server.print(e.getMessage());
            }
            return null;
        });
        return true;
    }

    /** {@code java -jar paper-standin.jar <plug-in jar>}: runs in the working directory until stop or end of input. */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar paper-standin.jar <plugin.jar>");
            System.exit(2);
        }
        Host host = new Host(new File("."));
        host.server.addSink(System.out::println);
        host.load(Host.jarLoader(new File(args[0])));
        host.enable();
        Console c = new Console(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!c.exec(line)) break;
            } catch (Exception e) {
                host.server.print("Error: " + e);
            }
        }
        host.disable();
        host.shutdown();
        System.out.flush();
        System.exit(0);
    }
}
