/* Stand-in of the Paper/Bukkit host API: only the members UniversalProtect calls, working in memory. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

/**
 * A main thread that ticks 20 times a second and runs the sync tasks that are due; async tasks
 * run on a thread pool when they are due.
 */
public class BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable work;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable work, boolean sync, long delay, long period) {
            this.owner = owner;
            this.work = work;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(0, delay);
        }

        @Override public int getTaskId() { return id; }
        @Override public void cancel() { cancelled = true; }

        void run() {
            try {
                work.run();
            } catch (Throwable t) {
                owner.getLogger().warning("Task #" + id + " generated an exception: " + t);
                t.printStackTrace();
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private final Thread main;
    private volatile long tick;
    private volatile boolean running = true;

    public BukkitScheduler() {
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    public boolean isPrimaryThread() { return Thread.currentThread() == main; }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                tick++;
                for (Task t : new ArrayList<>(tasks)) {
                    if (t.cancelled) {
                        tasks.remove(t);
                    } else if (t.due <= tick) {
                        due.add(t);
                        if (t.period > 0) t.due = tick + t.period;
                        else tasks.remove(t);
                    }
                }
            }
            for (Task t : due) {
                if (t.cancelled) continue;
                if (t.sync) t.run();
                else async.execute(t::run);
            }
            long sleep = 50 - (System.nanoTime() - start) / 1_000_000;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private BukkitTask add(Plugin p, Runnable r, boolean sync, long delay, long period) {
        // This throws IllegalStateException, while Bukkit throws IllegalPluginAccessException with
        // this message, so code that catches that type would not catch it here.
        if (p == null || !p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, sync, delay, period);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    public BukkitTask runTask(Plugin p, Runnable r) { return add(p, r, true, 0, -1); }
    public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, r, true, delay, -1); }
    public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, r, true, delay, Math.max(1, period)); }
    public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return add(p, r, false, delay, -1); }
    public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) { return add(p, r, false, delay, Math.max(1, period)); }

    public void cancelTasks(Plugin p) {
        synchronized (tasks) {
            for (Task t : tasks) if (t.owner == p) t.cancelled = true;
        }
    }

    /** Runs work on the main thread at the next tick, for the host itself; the caller waits for it. */
    public <T> T sync(Callable<T> c) throws Exception {
        if (isPrimaryThread()) return c.call();
        CompletableFuture<T> f = new CompletableFuture<>();
        Task t = new Task(HOST, () -> {
            try {
                f.complete(c.call());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        }, true, 0, -1);
        synchronized (tasks) {
            tasks.add(t);
        }
        try {
            return f.get();
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception x) throw x;
            throw new IllegalStateException(e.getCause());
        }
    }

    public void shutdown() {
        running = false;
        main.interrupt();
        async.shutdownNow();
    }

    /** The owner of the host's own work. */
    private static final Plugin HOST = new Plugin() {
        private final java.util.logging.Logger log = java.util.logging.Logger.getLogger("Server");
        @Override public String getName() { return "Server"; }
        @Override public java.util.logging.Logger getLogger() { return log; }
        @Override public boolean isEnabled() { return true; }
    };
}
