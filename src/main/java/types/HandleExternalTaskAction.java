package types;

import dataModels.externalTasks.ExternalTask;

import utility.AbortController;

/**
 * @brief Processing function of an external task worker.
 * @param <TPayload> Payload class type.
 * @param <TResult> Result class type; an ExternalTaskError result is reported as the task's error.
 */
@FunctionalInterface
public interface HandleExternalTaskAction<TPayload, TResult> {
    TResult run(TPayload payload, ExternalTask<TPayload> externalTask, AbortController.AbortSignal abortSignal);
}
