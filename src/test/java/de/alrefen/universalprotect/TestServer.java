package de.alrefen.universalprotect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Console;
import standin.Host;

/** The stand-in server with the plug-in loaded and enabled as the server does it; tests type console lines. */
final class TestServer implements AutoCloseable {
    final Host host;
    final Console console;
    final List<String> out = new CopyOnWriteArrayList<>();
    final File dataFolder;

    /** Starts in {@code dir}; {@code configYml}, if not null, is written as config.yml first. */
    TestServer(Path dir, String configYml) throws Exception {
        dataFolder = dir.resolve("plugins/UniversalProtect").toFile();
        if (configYml != null) {
            Files.createDirectories(dataFolder.toPath());
            Files.writeString(dataFolder.toPath().resolve("config.yml"), configYml);
        }
        host = new Host(dir.toFile());
        host.server.addSink(out::add);
        host.server.addSink(System.out::println);
        host.load(TestServer.class.getClassLoader());
        host.enable();
        console = new Console(host);
    }

    TestServer(Path dir) throws Exception {
        this(dir, null);
    }

    UniversalProtect plugin() {
        return (UniversalProtect) host.plugin();
    }

    /** Runs the lines and returns what was printed meanwhile. */
    List<String> run(String... lines) throws Exception {
        int from = out.size();
        for (String l : lines) console.exec(l);
        return since(from);
    }

    /** What was printed from line {@code from} on, copied first: a view of {@code out} fails once another line comes. */
    List<String> since(int from) {
        List<String> all = new ArrayList<>(out);
        return all.subList(from, all.size());
    }

    /** Runs a console line and returns what was printed once the database thread is done. */
    String text(String line) throws Exception {
        int from = out.size();
        run(line);
        flush();
        return String.join("\n", since(from));
    }

    /** Runs a line, then waits until a printed line contains the text; returns everything printed since. */
    List<String> await(String line, String text) throws Exception {
        int from = out.size();
        console.exec(line);
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            List<String> got = since(from);
            if (got.stream().anyMatch(s -> s.contains(text))) {
                Thread.sleep(150); // lets the rest of the answer arrive
                return since(from);
            }
            Thread.sleep(20);
        }
        fail("No line containing '" + text + "' after '" + line + "': " + since(from));
        return null;
    }

    /** Lets the main thread finish its tick (work deferred to the end of a tick), then writes every queued row now. */
    void flush() throws Exception {
        host.server.getScheduler().sync(() -> null);
        plugin().db().flushNow();
    }

    @Override
    public void close() throws Exception {
        host.disable();
        host.shutdown();
    }
}
