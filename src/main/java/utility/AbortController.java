package utility;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/**
 * @brief Aborts work that listens to its signal.
 */
public class AbortController {
    public final AbortSignal signal = new AbortSignal();

    /**
     * @brief Marks the signal aborted and runs its subscribers once.
     */
    public void abort() {
        signal.abort();
    }

    /**
     * @brief Signal that tells whether and why its controller aborted.
     */
    public static class AbortSignal {
        @Getter private volatile boolean aborted;
        @Getter private volatile Exception exception;
        private final List<Runnable> subscribers = new CopyOnWriteArrayList<>();

        private AbortSignal() {}

        public void subscribe(Runnable subscriber) {
            subscribers.add(subscriber);
        }

        public void unsubscribe(Runnable subscriber) {
            subscribers.remove(subscriber);
        }

        private void abort() {
            exception = new CancellationException("The operation was aborted.");
            aborted = true;
            // Iterates a snapshot, so a subscriber may unsubscribe while it runs.
            for (Runnable subscriber : subscribers) {
                subscriber.run();
            }
        }
    }
}
