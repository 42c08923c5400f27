/*
 * Stand-in of a ClickHouse server for the plug-in's clickhouse engine: an HTTP server on a loopback
 * port that answers the ClickHouse JDBC driver's requests (SQL in the body, database in the
 * X-ClickHouse-Database header, rows back as RowBinaryWithNamesAndTypes). Only the statements the
 * plug-in sends are understood: their ClickHouse-only syntax is rewritten and an in-memory DuckDB
 * does the work. Start: java -cp 'stubs/target/paper-standin-1.0.jar:stubs/target/lib/*' standin.ClickHouseServer <port>
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** One ClickHouse server; its databases are DuckDB schemas, "default" among them. */
public final class ClickHouseServer implements AutoCloseable {
    private static final Pattern LITERAL = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'");
    /** ClickHouse-only syntax and the DuckDB form it becomes, applied in order with literals set aside. */
    private static final String[][] REWRITES = {
            {"(?:LowCardinality|Nullable)\\((\\w+)\\)", "$1"},
            {"\\) ENGINE = .*", ")"},
            {"^CREATE DATABASE", "CREATE SCHEMA"},
            {"`", "\""},
            {"^ALTER TABLE (\\w+) DELETE WHERE", "DELETE FROM $1 WHERE"},
            {"^ALTER TABLE (\\w+) UPDATE", "UPDATE $1 SET"},
            {" SETTINGS mutations_sync = 1$", ""},
            {"^OPTIMIZE TABLE \\w+ FINAL$", "CHECKPOINT"},
            // an INSERT without rows, which the driver sends for an empty batch, writes nothing
            {"^INSERT INTO .* VALUES$", ""},
            // ClickHouse's lower() changes ASCII letters only
            {"\\blower\\(", "asciiLower("}};
    /** DuckDB result types and the ClickHouse type (with its width in bytes) they are sent as. */
    private static final Map<String, Object[]> TYPES = Map.of("UBIGINT", new Object[]{"UInt64", 8},
            "BIGINT", new Object[]{"Int64", 8}, "INTEGER", new Object[]{"Int32", 4},
            "UTINYINT", new Object[]{"UInt8", 1}, "BOOLEAN", new Object[]{"Bool", 1},
            "VARCHAR", new Object[]{"String", 0});

    private final Connection db;
    private final HttpServer http;

    public ClickHouseServer(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:duckdb:");
        try (Statement st = db.createStatement()) {
            st.execute("CREATE SCHEMA \"default\"");
            st.execute("CREATE TEMP MACRO asciiLower(s) AS translate(s, 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')");
            st.execute("CREATE TEMP MACRO lowerUTF8(s) AS lower(s)");
            st.execute("CREATE TEMP MACRO startsWith(s, p) AS starts_with(s, p)");
            st.execute("CREATE TEMP MACRO positionCaseInsensitiveUTF8(h, n) AS instr(lower(h), lower(n))");
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    /** ClickHouse SQL as DuckDB runs it: string literals lose their backslash escapes. */
    static String rewrite(String sql) {
        List<String> literals = new ArrayList<>();
        Matcher m = LITERAL.matcher(sql.trim());
        StringBuilder code = new StringBuilder();
        while (m.find()) {
            literals.add("'" + m.group(1).replaceAll("\\\\(.)", "$1").replace("'", "''") + "'");
            m.appendReplacement(code, "'" + (literals.size() - 1) + "'");
        }
        String s = m.appendTail(code).toString();
        for (String[] r : REWRITES) s = Pattern.compile(r[0], Pattern.DOTALL).matcher(s).replaceAll(r[1]);
        m = Pattern.compile("'(\\d+)'").matcher(s);
        return m.replaceAll(r -> Matcher.quoteReplacement(literals.get(Integer.parseInt(r.group(1)))));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = 200;
        long written = 0;
        try (Statement st = db.createStatement()) {
            String sql = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            st.execute("USE \"" + ex.getRequestHeaders().getFirst("X-ClickHouse-Database") + "\"");
            String duck = rewrite(sql);
            if (!duck.isEmpty() && st.execute(duck)) {
                try (ResultSet rs = st.getResultSet()) {
                    rowBinary(rs, out);
                }
            } else {
                written = Math.max(0, st.getUpdateCount());
            }
        } catch (SQLException e) {
            status = 500;
            out.reset();
            out.writeBytes(("Code: 1000. DB::Exception: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
            ex.getResponseHeaders().set("X-ClickHouse-Exception-Code", "1000");
        }
        ex.getResponseHeaders().set("X-ClickHouse-Format", "RowBinaryWithNamesAndTypes");
        ex.getResponseHeaders().set("X-ClickHouse-Summary", "{\"written_rows\":\"" + written + "\"}");
        ex.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
        ex.getResponseBody().write(out.toByteArray());
        ex.close();
    }

    /** Writes the rows in RowBinaryWithNamesAndTypes: column count, names, types, then each value. */
    private static void rowBinary(ResultSet rs, ByteArrayOutputStream out) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        Object[][] types = new Object[n][];
        varint(out, n);
        for (int i = 0; i < n; i++) string(out, md.getColumnLabel(i + 1));
        for (int i = 0; i < n; i++) {
            types[i] = TYPES.get(md.getColumnTypeName(i + 1));
            string(out, "Nullable(" + types[i][0] + ")");
        }
        while (rs.next()) {
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                out.write(v == null ? 1 : 0);
                int width = (Integer) types[i][1];
                if (v == null) continue;
                if (width == 0) string(out, rs.getString(i + 1));
                long l = width == 0 ? 0 : rs.getLong(i + 1);
                for (int b = 0; b < width; b++) out.write((int) (l >>> (8 * b)));
            }
        }
    }

    private static void varint(ByteArrayOutputStream out, long v) {
        for (; v >= 0x80; v >>>= 7) out.write((int) (v & 0x7f | 0x80));
        out.write((int) v);
    }

    private static void string(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        varint(out, b.length);
        out.writeBytes(b);
    }

    @Override
    public void close() throws SQLException {
        http.stop(0);
        db.close();
    }

    public static void main(String[] args) throws Exception {
        ClickHouseServer s = new ClickHouseServer(Integer.parseInt(args[0]));
        System.out.println("ClickHouse stand-in listening on 127.0.0.1:" + s.port());
    }
}
