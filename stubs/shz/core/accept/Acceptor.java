/* Stand-in for the maker's shz.core library: only the members this project calls. */
package shz.core.accept;

/**
 * Consumes what has been offered, on a thread of its own.
 */
public abstract class Acceptor<T> {

    /**
     * Starts a thread that executes while there is something to accept, then calls
     * finishCallback. What a step throws is logged, and the next step goes on.
     */
    public final Thread accept() {
        Thread thread = new Thread(() -> {
            while (acceptable()) {
                try {
                    execute();
                } catch (Throwable t) {
                    log(t);
                }
            }
            finishCallback();
        }, getClass().getSimpleName());
        thread.setUncaughtExceptionHandler(eh());
        thread.start();
        return thread;
    }

    protected abstract Thread.UncaughtExceptionHandler eh();

    protected abstract boolean acceptable();

    protected abstract void execute();

    protected abstract void log(Throwable cause);

    protected abstract void finishCallback();
}
