/*
 * Checks that aborting a controller calls each subscriber once, in subscription order, even when
 * one subscriber unsubscribes itself while running, and that the signal then reports aborted with
 * an exception set.
 */
package utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbortControllerTest {
    @Test
    void abortRunsEverySubscriberEvenWhenOneUnsubscribesWhileItRuns() {
        final AbortController controller = new AbortController();
        final List<String> calls = new ArrayList<>();
        // A one-element array lets the lambda pass its own reference to unsubscribe, which a local
        // variable cannot do before it is assigned.
        final Runnable[] first = new Runnable[1];
        first[0] = () -> {
            calls.add("first");
            controller.signal.unsubscribe(first[0]);
        };
        controller.signal.subscribe(first[0]);
        controller.signal.subscribe(() -> calls.add("second"));
        assertFalse(controller.signal.isAborted());

        controller.abort();

        assertTrue(controller.signal.isAborted());
        assertNotNull(controller.signal.getException());
        // The exact list proves the self-removal of "first" neither skipped "second" nor reran
        // anything.
        assertEquals(List.of("first", "second"), calls);
    }
}
