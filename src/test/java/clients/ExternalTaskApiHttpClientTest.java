/*
 * Exercises every external task call against a fresh engine started from stubs/engine.json, then
 * reads the engine's stored task record through engine.externalTask to check what the request
 * changed. The tests rely on the stub's calculate tasks, whose first payload is a=2, b=3, and on
 * the review_1 and review_2 topics. Tests that extend, error or finish a task fetch it first. The
 * last test shows that the engine refuses those calls from a worker that does not hold the lock.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;

import engine.Engine;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExternalTaskApiHttpClientTest {
    /**
     * This concrete subclass lets Task[].class tell Jackson the payload is a map of strings to
     * integers.
     */
    static class Task extends ExternalTask<Map<String, Integer>> {}

    private Engine engine;
    private ExternalTaskApiHttpClient client;

    @BeforeEach
    void start() throws Exception {
        engine = Engine.start(0, Path.of("stubs/engine.json"));
        client = new ExternalTaskApiHttpClient(engine.getUrl(), null, null);
    }

    @AfterEach
    void stop() {
        client.close();
        engine.stop();
    }

    /**
     * Fixes lockDuration at 30000 and responseTimeout at 0. Each test chooses the worker, the
     * batch size, the pattern and the topics.
     */
    private ExternalTask<Map<String, Integer>>[] fetch(String workerId, int maxTasks, Pattern pattern, String... topics) throws Exception {
        return client.fetchAndLockExternalTasks(workerId, topics, maxTasks, 30_000, 0, pattern, null, Task[].class).get();
    }

    @Test
    void getAllDeployedTopics() throws Exception {
        assertArrayEquals(new String[] { "calculate", "review_1", "review_2" }, client.getAllDeployedTopics(null).get());
    }

    @Test
    void fetchAndLockHandsOutAtMostMaxTasksWithTheirPayloads() throws Exception {
        // maxTasks 2 caps the answer at two tasks, though the topic holds at least three calculate
        // tasks. The first task is then recorded as locked by this worker.
        final ExternalTask<Map<String, Integer>>[] tasks = fetch("worker", 2, null, "calculate");
        assertEquals(2, tasks.length);
        assertEquals("calculate-1", tasks[0].getId());
        assertEquals(Map.of("a", 2, "b", 3), tasks[0].getPayload());
        assertEquals("worker", engine.externalTask("calculate-1").get("workerId").asText());
    }

    @Test
    void fetchAndLockKeepsToTheTopicPattern() throws Exception {
        // Both review topics are requested, but .*_1 only matches review_1, so just review-1 comes
        // back despite maxTasks 10.
        final ExternalTask<Map<String, Integer>>[] tasks = fetch("worker", 10, Pattern.compile(".*_1"), "review_1", "review_2");
        assertEquals(1, tasks.length);
        assertEquals("review-1", tasks[0].getId());
    }

    @Test
    void fetchAndLockAnswersEmptyWhenTheLongPollTimesOut() throws Exception {
        final long started = System.currentTimeMillis();
        // No task has the topic unknown, so the engine holds the request for the 300 ms response
        // timeout and then answers an empty array. The elapsed-time check proves that it waited.
        assertEquals(0, client.fetchAndLockExternalTasks("worker", new String[] { "unknown" }, 1, 30_000, 300, null, null, Task[].class).get().length);
        assertTrue(System.currentTimeMillis() - started >= 300);
    }

    @Test
    void extendLock() throws Exception {
        fetch("worker", 1, null, "calculate");
        final long locked = engine.externalTask("calculate-1").get("lockExpirationTime").asLong();
        client.extendLock("calculate-1", "worker", 60_000, null).get();
        assertTrue(engine.externalTask("calculate-1").get("lockExpirationTime").asLong() > locked);
    }

    @Test
    void handleError() throws Exception {
        fetch("worker", 1, null, "calculate");
        client.handleError("calculate-1", "worker", ExternalTaskError.builder().errorCode("Invalid").errorMessage("bad input").errorDetails("none").build(), null).get();
        assertEquals("error", engine.externalTask("calculate-1").get("state").asText());
        assertEquals("Invalid", engine.externalTask("calculate-1").get("error").get("errorCode").asText());
        assertEquals("bad input", engine.externalTask("calculate-1").get("error").get("errorMessage").asText());
    }

    @Test
    void finishExternalTask() throws Exception {
        fetch("worker", 1, null, "calculate");
        client.finishExternalTask("calculate-1", "worker", Map.of("sum", 5), null).get();
        assertEquals("finished", engine.externalTask("calculate-1").get("state").asText());
        assertEquals(5, engine.externalTask("calculate-1").get("result").get("sum").asInt());
    }

    @Test
    void aTaskLockedByOneWorkerIsNeitherHandedToNorFinishableByAnother() throws Exception {
        fetch("worker", 10, null, "calculate");
        assertEquals(0, fetch("other", 10, null, "calculate").length);
        // The engine answers 409 to a finish from a worker that does not hold the lock. send wraps
        // that answer in an IOException whose message holds the status, and it surfaces from get()
        // as the cause of the ExecutionException.
        final ExecutionException refused = assertThrows(ExecutionException.class, () -> client.finishExternalTask("calculate-1", "other", Map.of(), null).get());
        assertTrue(refused.getCause().getMessage().contains("409"));
        assertEquals("pending", engine.externalTask("calculate-1").get("state").asText());
    }
}
