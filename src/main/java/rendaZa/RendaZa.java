/*
 * Long-polls the engine for tasks on one topic and runs each through an ExternalTaskExecution. The
 * next batch is fetched only after every task of the current batch has ended. start() creates a
 * fresh abort controller and launches the loop; stop() aborts it, which cancels a pending fetch
 * and signals running executions through the same shared signal. Fetch failures are logged, passed
 * to the optional handler and retried after a growing delay. One HTTP client, closed by close(),
 * serves every request.
 */
package rendaZa;

import clients.Client;
import clients.ExternalTaskApiHttpClient;

import dataModels.externalTasks.ExternalTask;
import dataModels.iam.Identity;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler;

import utility.AbortController;

public class RendaZa<TExternalTaskPayload, TResultPayload, TExternalTask extends ExternalTask<TExternalTaskPayload>> implements AutoCloseable {
    private static Logger logger = Logger.getLogger("external_task_worker");

    @Getter
    @NonNull private final String workerId;
    private final int lockDuration;
    @NonNull private final String topic;
    private final int maxTasks;
    private final int longpollingTimeout;
    @NonNull private final HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction;
    @NonNull private final Pattern payloadFilter;
    @NonNull private final Class<TExternalTask[]> externalTaskClass;
    @Getter
    @Setter
    private Identity identity;

    /**
     * Set by start() and cleared by stop(). The loop ends on the abort signal, not on this flag.
     */
    @Getter
    private boolean pollingActive = false;
    private ExternalTaskApiHttpClient externalTaskClient;
    private WorkerErrorHandler customErrorHandler;
    private AbortController abortController;
    private AbortController.AbortSignal abortSignal;

    public RendaZa(
            @NonNull URI engineUrl,
            @NonNull String workerId,
            int lockDuration,
            @NonNull String topic,
            @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction,
            ExternalTaskWorkerConfig config,
            Class<TExternalTask[]> externalTaskClass
    ) throws UnknownHostException, URISyntaxException {
        this.workerId = workerId;
        this.topic = topic;
        this.processingFunction = processingFunction;

        // Defaults when config or a value is absent: maxTasks 10, long-polling timeout 10000 ms,
        // lock duration 30000 ms. The identity falls back to Client.dummyIdentity.
        this.identity = config != null && config.getIdentity() != null ? config.getIdentity() : Client.dummyIdentity;
        this.maxTasks = config != null && config.getMaxTasks() != null ? config.getMaxTasks() : 10;
        this.longpollingTimeout = config != null && config.getLongpollingTimeout() != null ? config.getLongpollingTimeout() : 10_000;
        this.lockDuration = config != null && config.getLockDuration() != null ? config.getLockDuration() : 30_000;
        // A null config leaves the filter null; otherwise whatever the config holds is passed on
        // to each fetch.
        this.payloadFilter = config == null ? null : config.getPayloadFilter();
        this.externalTaskClass = externalTaskClass;
        // Built once here with the identity resolved above and shared by every fetch and
        // execution.
        this.externalTaskClient = new ExternalTaskApiHttpClient(engineUrl, this.identity, null);
    }

    /**
     * Replaces any earlier handler. Each execution copies the reference when it is created, so
     * only tasks started afterwards use the new one.
     */
    public void onWorkerError(WorkerErrorHandler callback) {
        this.customErrorHandler = callback;
    }

    public CompletableFuture<Void> start() throws InterruptedException, ExecutionException {
        this.pollingActive = true;
        // A new controller on each call lets a stopped worker be started again.
        this.abortController = new AbortController();
        this.abortSignal = this.abortController.signal;
        return processExternalTasks();
    }

    public void stop() {
        this.pollingActive = false;
        // Covers stop() before start() and a repeated stop(), so abort() runs at most once per
        // controller.
        if (this.abortController != null && !this.abortSignal.isAborted()) {
            this.abortController.abort();
        }
    }

    @Override
    public void close() throws Exception {
        // Only the HTTP client is closed; polling ends through stop().
        this.externalTaskClient.close();
    }

    private CompletableFuture<Void> processExternalTasks() throws InterruptedException, ExecutionException {
        // The loop keeps the signal it was started with, so stop() ends it even when start() runs
        // again before it has seen the abort.
        final AbortController.AbortSignal abortSignal = this.abortSignal;
        return CompletableFuture.runAsync(() -> {
            // Counts consecutive fetch failures to drive the backoff; a successful fetch resets it
            // to zero.
            int errorCount = 0;
            final int maximumErrorTimeout = 30_000;

            while (abortSignal != null && !abortSignal.isAborted()) {
                ExternalTask<TExternalTaskPayload>[] externalTasks;

                try {
                    externalTasks = fetchAndLockExternalTasks().get();
                    errorCount = 0;
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to fetch and lock External Tasks.", e);

                    // Exponential backoff with a random offset, capped at maximumErrorTimeout
                    errorCount++;
                    // After the first failure the offset is 30 to 300 ms in steps of 30, giving a
                    // wait of 2030 to 2300 ms. From the fifth failure on, 2^5 * 1000 already
                    // exceeds 30000, so the wait is capped at 30000 ms.
                    final double timeoutOffset = (Math.floor(Math.random() * 10) + 1) * 30;
                    final double calculatedTimeout = Math.pow(2, errorCount) * 1_000 + timeoutOffset;
                    final double timeoutToUse = Math.min(calculatedTimeout, maximumErrorTimeout);

                    if (this.customErrorHandler != null) {
                        this.customErrorHandler.run(WorkerErrorHandler.ErrorType.fetchAndLock, e, null);
                    }

                    // There is no sleep once aborted, so a stop() during a failure streak is seen
                    // at the next loop check.
                    if (abortSignal != null && !abortSignal.isAborted()) {
                        try {
                            Thread.sleep((long)timeoutToUse);
                        } catch (InterruptedException interruptedException) {
                            throw new RuntimeException(interruptedException);
                        }
                    }

                    // An empty batch sends the loop straight to the next check and fetch.
                    externalTasks = new ExternalTask[0];
                }

                final List<CompletableFuture<Void>> externalTaskFutures = new ArrayList<>();
                for (ExternalTask<TExternalTaskPayload> externalTask : externalTasks) {
                    externalTaskFutures.add(this.startExecutingExternalTask(externalTask));
                }

                try {
                    // Task futures catch exceptions from their executions, so this waits for the
                    // whole batch rather than failing fast.
                    CompletableFuture.allOf(externalTaskFutures.toArray(new CompletableFuture[externalTaskFutures.size()])).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private CompletableFuture<ExternalTask<TExternalTaskPayload>[]> fetchAndLockExternalTasks() throws URISyntaxException, IOException, InterruptedException {
        final CompletableFuture<ExternalTask<TExternalTaskPayload>[]> externalTasks = this.externalTaskClient.fetchAndLockExternalTasks(
                this.workerId,
                new String[] { topic },
                this.maxTasks,
                this.lockDuration,
                this.longpollingTimeout,
                this.payloadFilter,
                this.identity,
                this.externalTaskClass
        );
        // Cancelling on abort makes the pending get() in the loop throw at once, so stop() need
        // not wait for the long poll. The loop then skips the backoff and exits.
        this.abortSignal.subscribe(() -> externalTasks.cancel(true));
        return externalTasks;
    }

    private CompletableFuture<Void> startExecutingExternalTask(ExternalTask<TExternalTaskPayload> externalTask) {
        // Each execution gets its own config built from the worker's current settings, plus the
        // shared signal and handler.
        ExternalTaskExecution<TExternalTaskPayload, TResultPayload> externalTaskExecution = new ExternalTaskExecution<>(
            externalTask,
            this.processingFunction,
            this.externalTaskClient,
            ExternalTaskWorkerConfig.builder()
                    .identity(this.identity)
                    .lockDuration(this.lockDuration)
                    .longpollingTimeout(this.longpollingTimeout)
                    .maxTasks(this.maxTasks)
                    .payloadFilter(this.payloadFilter)
                    .workerId(this.workerId)
                    .build(),
            this.topic,
            this.abortSignal,
            this.customErrorHandler
        );

        // A failed execution future is reported as unprocessableExternalTask and logged as a
        // warning, not propagated. close() in finally always unsubscribes the execution and stops
        // its lock extension.
        return CompletableFuture.runAsync(() -> {
            try {
                externalTaskExecution.execute().get();
            } catch (Exception error) {
                if (this.customErrorHandler != null) {
                    this.customErrorHandler.run(WorkerErrorHandler.ErrorType.unprocessableExternalTask, error, externalTask);
                }

                logger.log(Level.WARNING, "External Task " + externalTask.getId() + " could not be processed.", error);
            } finally {
                externalTaskExecution.close();
            }
        });
    }
}
