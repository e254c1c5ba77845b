/*
 * Drives the RendaZa worker end to end against a fresh engine started from stubs/engine.json, on
 * the calculate topic with a 200 ms long-polling timeout. Tests start the worker, poll the
 * engine's task records until they reach a state, then stop it. start returns a future that
 * completes when the loop ends, and several tests await it to prove stop ends the loop. Worker
 * errors are observed through onWorkerError.
 */
package rendaZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;

import engine.Engine;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler;

class RendaZaTest {
    /**
     * Public fields let Jackson fill a and b from each task's payload.
     */
    static class Payload {
        public int a;
        public int b;
    }

    /**
     * Task[].class gives the worker the concrete payload type for deserialization.
     */
    static class Task extends ExternalTask<Payload> {}

    private Engine engine;

    @BeforeEach
    void start() throws Exception {
        engine = Engine.start(0, Path.of("stubs/engine.json"));
    }

    @AfterEach
    void stop() {
        engine.stop();
    }

    private RendaZa<Payload, Object, Task> worker(URI engineUrl, HandleExternalTaskAction<Payload, Object> handler) throws Exception {
        // Every test worker uses workerId worker, a 30000 ms lock and the calculate topic; only
        // longpollingTimeout is set in the config.
        return new RendaZa<>(engineUrl, "worker", 30_000, "calculate", handler, ExternalTaskWorkerConfig.builder().longpollingTimeout(200).build(), Task[].class);
    }

    private void awaitState(String state, String... ids) throws InterruptedException {
        for (String id : ids) {
            // Polls every 50 ms and fails once about 10 seconds have passed. The ids are awaited
            // one after another, so each id gets its own budget.
            for (int waited = 0; !engine.externalTask(id).get("state").asText().equals(state); waited += 50) {
                assertTrue(waited < 10_000, id + " is not " + state);
                Thread.sleep(50);
            }
        }
    }

    @Test
    void finishesTheTasksOfItsTopicWithTheHandlersResult() throws Exception {
        try (RendaZa<Payload, Object, Task> worker = worker(engine.getUrl(), (payload, externalTask, abortSignal) -> Map.of("sum", payload.a + payload.b))) {
            worker.start();
            // All three calculate tasks must finish. Afterwards calculate-2's stored sum is 42,
            // and review-1, on another topic, stays pending.
            awaitState("finished", "calculate-1", "calculate-2", "calculate-3");
            worker.stop();
        }
        assertEquals(42, engine.externalTask("calculate-2").get("result").get("sum").asInt());
        assertEquals("pending", engine.externalTask("review-1").get("state").asText());
    }

    @Test
    void reportsAnExternalTaskErrorResultAndAThrowingHandlerAsTaskErrors() throws Exception {
        final List<String> reports = new CopyOnWriteArrayList<>();
        try (RendaZa<Payload, Object, Task> worker = worker(engine.getUrl(), (payload, externalTask, abortSignal) -> {
            // Only calculate-1 has a == 2 and returns an ExternalTaskError; calculate-2 and
            // calculate-3 throw.
            if (payload.a == 2) {
                return ExternalTaskError.builder().errorCode("Invalid").errorMessage("bad input").errorDetails("none").build();
            }
            throw new IllegalStateException("boom");
        })) {
            worker.onWorkerError((errorType, error, externalTask) -> {
                // fetchAndLock errors carry no task and are left out, so only task-bound reports
                // are collected.
                if (externalTask != null) {
                    reports.add(errorType + " " + externalTask.getId());
                }
            });
            final CompletableFuture<Void> loop = worker.start();
            awaitState("error", "calculate-1", "calculate-2", "calculate-3");
            worker.stop();
            // Waiting on the loop future with a timeout proves stop ended the loop instead of
            // leaving it running.
            loop.get(5, TimeUnit.SECONDS);
        }
        assertEquals("Invalid", engine.externalTask("calculate-1").get("error").get("errorCode").asText());
        // A thrown exception reaches the engine as an error whose message contains the exception's
        // text.
        assertTrue(engine.externalTask("calculate-2").get("error").get("errorMessage").asText().contains("boom"));
        // An error result is reported once and is no worker error; a throwing handler is one.
        assertEquals(List.of("processExternalTask calculate-2", "processExternalTask calculate-3"), reports.stream().sorted().toList());
    }

    @Test
    void stopEndsTheLoop() throws Exception {
        try (RendaZa<Payload, Object, Task> worker = worker(engine.getUrl(), (payload, externalTask, abortSignal) -> null)) {
            final CompletableFuture<Void> loop = worker.start();
            Thread.sleep(300);
            worker.stop();
            loop.get(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void stopEndsTheRunningLoopWhenTheWorkerIsStartedAgainAtOnce() throws Exception {
        final CountDownLatch running = new CountDownLatch(3);
        final CompletableFuture<Object> release = new CompletableFuture<>();
        // The handler blocks on release, so three tasks are still being handled when the worker is
        // stopped and started again.
        try (RendaZa<Payload, Object, Task> worker = worker(engine.getUrl(), (payload, externalTask, abortSignal) -> {
            running.countDown();
            return release.join();
        })) {
            final CompletableFuture<Void> firstLoop = worker.start();
            assertTrue(running.await(5, TimeUnit.SECONDS));
            worker.stop();
            final CompletableFuture<Void> secondLoop = worker.start();
            // The first loop must still end although a second loop was started right after stop.
            firstLoop.get(5, TimeUnit.SECONDS);
            worker.stop();
            secondLoop.get(5, TimeUnit.SECONDS);
        } finally {
            // Completing release in finally lets the blocked handlers return even if an assertion
            // failed.
            release.complete(null);
        }
    }

    @Test
    void aFailingFetchReachesOnWorkerErrorAsFetchAndLock() throws Exception {
        final int closedPort;
        // Binding port 0 and closing the socket yields a local port with nothing listening, so
        // every fetch fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final CompletableFuture<WorkerErrorHandler.ErrorType> reported = new CompletableFuture<>();
        try (RendaZa<Payload, Object, Task> worker = worker(URI.create("http://localhost:" + closedPort), (payload, externalTask, abortSignal) -> null)) {
            worker.onWorkerError((errorType, error, externalTask) -> reported.complete(errorType));
            worker.start();
            // The first worker error must be a fetchAndLock error, arriving within 5 seconds.
            assertEquals(WorkerErrorHandler.ErrorType.fetchAndLock, reported.get(5, TimeUnit.SECONDS));
            worker.stop();
        }
    }
}
