/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.timewheel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Elements pushed with a delay are handed to execute once due, on one daemon thread; the queue is
 * a search tree ordered by due time.
 */
public abstract class BSTQueueSingleTimeWheel<T> {
    private final TreeMap<Long, List<T>> queue = new TreeMap<>();
    private Thread thread;

    public final synchronized void push(int delaySeconds, T t) {
        queue.computeIfAbsent(System.currentTimeMillis() + delaySeconds * 1000L, k -> new ArrayList<>()).add(t);
        // started on first use, and again when execute has thrown
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this::run, getClass().getSimpleName());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler(eh());
            thread.start();
        }
        notifyAll();
    }

    private void run() {
        while (true) {
            List<T> due = new ArrayList<>();
            synchronized (this) {
                long now = System.currentTimeMillis();
                while (queue.isEmpty() || queue.firstKey() > now) {
                    try {
                        wait(queue.isEmpty() ? 0 : queue.firstKey() - now);
                    } catch (InterruptedException e) {
                        return;
                    }
                    now = System.currentTimeMillis();
                }
                while (!queue.isEmpty() && queue.firstKey() <= now) due.addAll(queue.pollFirstEntry().getValue());
            }
            execute(due.iterator());
        }
    }

    protected abstract void execute(Iterator<T> iterator);

    protected abstract Thread.UncaughtExceptionHandler eh();
}
