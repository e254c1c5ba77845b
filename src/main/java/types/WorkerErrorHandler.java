package types;

import dataModels.externalTasks.ExternalTask;

/**
 * @brief Callback for errors of an external task worker.
 */
@FunctionalInterface
public interface WorkerErrorHandler {
    enum ErrorType {
        fetchAndLock,
        extendLock,
        processExternalTask,
        finishExternalTask,
        unprocessableExternalTask
    }

    /**
     * @param errorType Where the error occurred.
     * @param error The error.
     * @param externalTask The external task concerned; null for fetchAndLock.
     */
    void run(ErrorType errorType, Exception error, ExternalTask<?> externalTask);
}
