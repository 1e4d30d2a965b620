package shz.spring;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a thread leaves uncaught.
 */
public class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(DefaultUncaughtExceptionHandler.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.error("[" + t.getName() + "] " + e.getMessage(), e);
    }
}
