/*
 * Checks that lookup rows reach a client as plugin messages only when the player holds the
 * networking permission and has sent a well-formed handshake since joining. handshake() builds the
 * payload as hex, the console's message command delivers it, and data() pulls one player's DATA
 * payloads out of the printed lines.
 */
package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;

import de.alrefen.universalprotect.api.UniversalProtectAPI;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client mod's handshake on the plugin-message channels, and the lookup rows it is then sent. */
class NetworkTest {
    @TempDir
    Path dir;

    /**
     * Writes two modified-UTF strings and an int, then hex-encodes the bytes in lower case for a
     * console message line.
     */
    static String handshake() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (DataOutputStream o = new DataOutputStream(b)) {
            o.writeUTF("2.1");
            o.writeUTF("testmod");
            o.writeInt(1);
        }
        return HexFormat.of().formatHex(b.toByteArray());
    }

    static List<String> data(List<String> lines, String player) {
        // A printed line looks like "[Steve] (plugin message <channel> ab12)"; the substring drops
        // this prefix and the closing parenthesis, leaving "ab12".
        String p = "[" + player + "] (plugin message " + NetworkHandler.DATA + " ";
        return lines.stream().filter(l -> l.startsWith(p)).map(l -> l.substring(p.length(), l.length() - 1)).toList();
    }

    @Test
    void handshakeThenLookupsStreamRowsOnlyToRegisteredPermittedPlayers() throws Exception {
        try (TestServer s = new TestServer(dir)) {
            s.run("join Steve", "join Alex", "join Bob");
            for (String p : List.of("Steve", "Alex", "Bob")) s.run("perm " + p + " universalprotect.use");
            // Alex lacks networking, and Bob has it but later sends a two-byte handshake too short
            // for what handshake() writes.
            s.run("perm Steve universalprotect.networking", "perm Bob universalprotect.networking");
            UniversalProtectAPI api = s.host.server.getServicesManager().load(UniversalProtectAPI.class);
            api.logChat(s.console.player("Steve"), "hi all");
            api.logPlacement("Steve", new Location(s.host.server.getWorld("world"), 2, 64, 3), Material.OAK_LOG, null);
            // Writes the chat and placement rows now so the lookups below find both.
            s.flush();

            assertEquals(List.of("[Steve] (plugin message coreprotect:handshake 01)"),
                    s.run("message Steve " + NetworkHandler.HANDSHAKE + " " + handshake()));
            assertEquals(List.of(), s.run("message Alex " + NetworkHandler.HANDSHAKE + " " + handshake()));
            assertEquals(List.of(), s.run("message Bob " + NetworkHandler.HANDSHAKE + " 0001"));

            s.run("as Alex up lookup u:Steve a:block,chat", "as Bob up lookup u:Steve a:block,chat");
            // The captured lines start at Steve's lookup, so the Alex and Bob checks cover rows
            // that arrive while it runs.
            List<String> out = s.await("as Steve up lookup u:Steve a:block,chat", "plugin message " + NetworkHandler.DATA);
            assertEquals(List.of(), data(out, "Alex"));
            assertEquals(List.of(), data(out, "Bob"));
            List<String> rows = data(out, "Steve");
            assertEquals(2, rows.size(), out.toString());

            // after a rejoin only a new handshake brings rows again
            s.run("quit Steve", "join Steve", "perm Steve universalprotect.use", "perm Steve universalprotect.networking");
            // Output is counted from here, so rows from the lookup sent before the new handshake
            // would show up too; equal rows afterwards mean that lookup sent none.
            int from = s.out.size();
            s.run("as Steve up lookup u:Steve a:block,chat", "message Steve " + NetworkHandler.HANDSHAKE + " " + handshake());
            s.await("as Steve up lookup u:Steve a:block,chat", "plugin message " + NetworkHandler.DATA);
            assertEquals(rows, data(s.since(from), "Steve"));

            // Each row starts with an int, 1 for this block row and 3 for the chat row, then a
            // long.
            DataInputStream block = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(rows.get(0))));
            assertEquals(1, block.readInt());
            assertTrue(block.readLong() > 0);
            assertEquals(List.of("FIRST", "Steve", "oak log"), List.of(block.readUTF(), block.readUTF(), block.readUTF()));
            // After the int 1 come x, y and z of the placement logged above.
            assertEquals(List.of(1, 2, 64, 3), List.of(block.readInt(), block.readInt(), block.readInt(), block.readInt()));
            assertEquals("world", block.readUTF());
            assertEquals(List.of(false, false, true), List.of(block.readBoolean(), block.readBoolean(), block.readBoolean()));

            DataInputStream chat = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(rows.get(1))));
            assertEquals(3, chat.readInt());
            chat.readLong();
            assertEquals(List.of("Steve", "hi all"), List.of(chat.readUTF(), chat.readUTF()));
            assertEquals(false, chat.readBoolean());
        }
    }
}
