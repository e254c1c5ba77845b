/*
 * Runs one locked external task to completion. execute() first subscribes to the abort signal and
 * starts a scheduler that keeps extending the task's lock, then races the processing function
 * against a future that the abort subscription completes. If the race ends while the signal is
 * still clear, the lock scheduler stops and the result is reported to the engine, as finished or,
 * for error values, as a task failure. Exceptions along that path go to the optional custom
 * handler and are reported as task errors. close() removes the subscription and stops the
 * scheduler, and it can run from the abort callback as well as from the caller.
 */
package rendaZa;

import clients.ExternalTaskApiHttpClient;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Data;
import lombok.Getter;
import lombok.NonNull;

import types.ExternalTaskWorkerConfig;
import types.HandleExternalTaskAction;
import types.WorkerErrorHandler;

import utility.AbortController;

public class ExternalTaskExecution<TExternalTaskPayload, TResultPayload> implements AutoCloseable {
    @NonNull private ExternalTask<TExternalTaskPayload> externalTask;
    @NonNull private HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction;
    @NonNull private ExternalTaskApiHttpClient externalTaskClient;
    @NonNull private ExternalTaskWorkerConfig config;
    @NonNull private String topic;
    @NonNull private AbortController.AbortSignal abortSignal;
    /**
     * Optional; when it is null, handleError does nothing and failures are only logged or reported
     * to the engine.
     */
    private WorkerErrorHandler customErrorHandler;

    /**
     * Lock-extension scheduler. It is null whenever no extension is running, which lets
     * stopLockingInterval be called repeatedly.
     */
    private ScheduledExecutorService interval;
    /**
     * Starts as a no-op runnable, so close() still works before execute() has replaced it.
     */
    private Runnable abortSignalSubscription = () -> {};
    /**
     * Completed with null by abortSignalResolver; the race in execute() treats that completion as
     * the abort branch.
     */
    private CompletableFuture<Void> awaitAbortSignal;
    private Runnable abortSignalResolver = () -> {};
    private Logger logger;

    public ExternalTaskExecution(
            @NonNull ExternalTask<TExternalTaskPayload> externalTask,
            @NonNull HandleExternalTaskAction<TExternalTaskPayload, TResultPayload> processingFunction,
            @NonNull ExternalTaskApiHttpClient externalTaskClient,
            @NonNull ExternalTaskWorkerConfig config,
            @NonNull String topic,
            @NonNull AbortController.AbortSignal abortSignal,
            WorkerErrorHandler customErrorHandler
    ) {
        this.externalTask = externalTask;
        this.processingFunction = processingFunction;
        this.externalTaskClient = externalTaskClient;
        this.config = config;
        this.topic = topic;
        this.abortSignal = abortSignal;
        this.customErrorHandler = customErrorHandler;
        logger = Logger.getLogger("external_task_execution");
    }

    public CompletableFuture<Void> execute() throws URISyntaxException, IOException, InterruptedException, ExecutionException {
        // An already aborted signal fails the execution before any subscription or lock extension
        // is set up.
        return CompletableFuture.runAsync(() -> {
            if (abortSignal.isAborted()) {
                throw new RuntimeException(abortSignal.getException());
            }

            // The subscription must exist before the race below, because awaitAbortSignal is
            // created here and then passed to anyOf.
            this.startAbortSignalSubscription();
            this.startExtendLockInterval();

            final Object resultObject;
            try {
                // anyOf completes with whichever side finishes first: the processing function's
                // value, or null from the abort future. If the abort wins, the processing task is
                // not cancelled here; it only holds the signal.
                resultObject = CompletableFuture.anyOf(
                    CompletableFuture.supplyAsync(() -> this.processingFunction.run(this.externalTask.getPayload(), this.externalTask, this.abortSignal)),
                    this.awaitAbortSignal
                ).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }

            // An abort that arrives during processing wins over any result, so nothing is finished
            // or reported for an aborted task.
            if (abortSignal.isAborted()) {
                throw new RuntimeException(abortSignal.getException());
            }

            // Lock extension stops before the result is sent to the engine.
            this.stopLockingInterval();

            // Null comes from the abort branch, from close() resolving the abort future, or from a
            // processing function that returns null. In each case nothing is sent to the engine.
            if (resultObject == null) {
                return;
            }

            try {
                // Blocks until the engine call ends. A failed call surfaces here as
                // ExecutionException and then reaches exceptionally.
                processResult(resultObject).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        }).exceptionally(error -> {
            // Failures from the body arrive as runtime wrappers. One level of cause is unwrapped
            // before the error goes to the custom handler and to the engine.
            if (error instanceof RuntimeException) {
                if (error.getCause() != null) {
                    error = error.getCause();
                }
                handleError(WorkerErrorHandler.ErrorType.processExternalTask, (Exception) error);
                this.stopLockingInterval();
                // If the signal is aborted, handleExternalTaskExecutionError returns a failed
                // future. get() then throws, and the execution's future fails with the wrapper
                // below.
                try {
                    handleExternalTaskExecutionError(error).get();
                } catch (InterruptedException | ExecutionException | URISyntaxException | IOException e) {
                    throw new RuntimeException("An unexpected exception occurred while handling an exception.", e);
                }
            }

            // Returning null turns a handled failure into normal completion of the returned
            // future.
            return null;
        });
    }

    /**
     * ExternalTaskError or Exception results are reported once as failures, after which the
     * returned future completes. Any other value is sent as the finish result. Exceptions from
     * either call are passed to the handler as finishExternalTask.
     */
    private CompletableFuture<Void> processResult(Object result) {
        try {
            if (result instanceof ExternalTaskError) {
                handleExternalTaskExecutionError(result).get();
                return CompletableFuture.completedFuture(null);
            } else if (result instanceof Exception) {
                handleExternalTaskExecutionError(result).get();
                return CompletableFuture.completedFuture(null);
            }

            return this.externalTaskClient.finishExternalTask(
                this.externalTask.getId(),
                this.config.workerId,
                result,
                this.config.identity
            );
        } catch (Exception error) {
            handleError(WorkerErrorHandler.ErrorType.finishExternalTask, error);
            return CompletableFuture.failedFuture(error);
        }
    }

    private CompletableFuture<Void> handleExternalTaskExecutionError(Object error) throws URISyntaxException, IOException, InterruptedException {
        // An aborted task is not reported. The caller gets a failed future that carries the
        // signal's exception instead.
        if (this.abortSignal.isAborted()) {
            return CompletableFuture.failedFuture(this.abortSignal.getException());
        }

        // Errors that are not Throwable, such as an ExternalTaskError, are logged without a stack
        // trace.
        this.logger.log(Level.SEVERE, "Error raised for external task " + externalTask.getId() + " with topic " + topic + ": ", error instanceof Throwable ? (Throwable) error : null);

        final ExternalTaskError workerError;
        // An ExternalTaskError is sent unchanged. An Exception is mapped to its class name as the
        // code, plus its message and stack trace; for example, an IllegalStateException gives
        // errorCode java.lang.IllegalStateException. Anything else gets a generic code and
        // message.
        if (error instanceof ExternalTaskError) {
            workerError = (ExternalTaskError) error;
        } else if (error instanceof Exception) {
            final Exception typedError = (Exception) error;
            workerError = ExternalTaskError.builder()
                    .errorCode(typedError.getClass().getName())
                    .errorMessage(typedError.getMessage())
                    .errorDetails(typedError.getStackTrace())
                    .build();
        } else {
            workerError = ExternalTaskError.builder()
                    .errorCode("ExternalTaskExecutionError")
                    .errorMessage("An error occurred while processing the external task.")
                    .errorDetails("No error details available.")
                    .build();
        }

        return this.externalTaskClient.handleError(
                this.externalTask.getId(),
                this.config.workerId,
                workerError,
                this.config.identity
        );
    }

    @Override
    public void close()  {
        // Resolving the abort future here also releases a race still waiting in execute(). That
        // execution then ends without reporting, unless the signal is aborted.
        this.removeAbortSignalSubscription();
        this.stopLockingInterval();
    }

    private void stopLockingInterval() {
        if (this.interval != null) {
            // shutdown stops future runs but lets an extension already in progress finish.
            this.interval.shutdown();
            this.interval = null;
        }
    }

    private void startAbortSignalSubscription() {
        this.awaitAbortSignal = new CompletableFuture<>();
        this.abortSignalResolver = () -> this.awaitAbortSignal.complete(null);
        // On abort, the callback wakes the race in execute() and then closes this execution, which
        // also unsubscribes this same callback.
        this.abortSignalSubscription = () -> {
            if (this.abortSignalResolver != null) {
                this.abortSignalResolver.run();
            }
            this.close();
        };
        abortSignal.subscribe(this.abortSignalSubscription);
    }

    private void removeAbortSignalSubscription() {
        if (this.abortSignalSubscription != null) {
            abortSignal.unsubscribe(this.abortSignalSubscription);
        }

        if (this.abortSignalResolver != null) {
            this.abortSignalResolver.run();
        }
    }

    /**
     * lockDuration must exceed 5000 ms, because scheduleAtFixedRate rejects a period that is not
     * positive.
     */
    private void startExtendLockInterval() {
        // Extend the lock this many milliseconds before it would run out
        final int lockExtensionBuffer = 5000;

        this.interval = Executors.newSingleThreadScheduledExecutor();
        // The first extension runs immediately, then one runs every lockDuration - 5000 ms; with a
        // 30000 ms lock that is every 25000 ms, each time asking for the full lockDuration.
        this.interval.scheduleAtFixedRate(
                () -> extendLocks(this.externalTask),
                0,
                this.config.lockDuration - lockExtensionBuffer,
                TimeUnit.MILLISECONDS
        );
    }

    private CompletableFuture<Void> extendLocks(ExternalTask<TExternalTaskPayload> externalTask) {
        // Only exceptions thrown synchronously by extendLock reach this catch. They go to the
        // custom handler and a warning log, and the scheduler keeps running.
        try {
            return this.externalTaskClient.extendLock(
                this.externalTask.getId(),
                this.config.workerId,
                this.config.lockDuration,
                this.config.identity
            );
        } catch (Exception error) {
            handleError(WorkerErrorHandler.ErrorType.extendLock, error);
            // The LogInfo subclass is attached as the log record's parameter and carries the
            // worker id, task id, topic and error.
            this.logger.log(Level.WARNING, "An error occurred while trying to extend the lock for ExternalTask " + this.externalTask.getId(), new LogInfo() {
                @Getter
                public Exception err = error;
            });
            return CompletableFuture.failedFuture(error);
        }
    }

    private void handleError(WorkerErrorHandler.ErrorType errorType, Exception error) {
        if (this.customErrorHandler != null) {
            this.customErrorHandler.run(errorType, error, this.externalTask);
        }
    }

    /**
     * Field values are copied from the enclosing execution when an instance is created.
     */
    @Data
    private class LogInfo {
        public String workerId = config.workerId;
        public String externalTaskId = externalTask.getId();
        public String topic = ExternalTaskExecution.this.topic;
    }
}
