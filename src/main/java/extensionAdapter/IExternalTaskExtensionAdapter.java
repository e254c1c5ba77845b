package extensionAdapter;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;
import dataModels.iam.Identity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * @brief Management interface definition for external tasks.
 */
public interface IExternalTaskExtensionAdapter {
    /**
     * @brief Get topic names of all currently deployed external tasks.
     * @param identity (Optional) identity to execute the request as.
     * @return Set of topic names.
     */
    CompletableFuture<String[]> getAllDeployedTopics(Identity identity);

    /**
     * @brief Fetch and lock external tasks of defined topics.
     * @param <TPayload> Payload class type.
     * @param <TExternalTask> External task class type, derived from ExternalTask&lt;TPayload&gt;.
     * @param workerId Worker ID of client (higher priority for current worker).
     * @param topicNames Array with topic names to fetch.
     * @param maxTasks Maximum number of tasks fetched per invocation.
     * @param lockDuration Lock duration in milliseconds.
     * @param responseTimeout Response timeout in milliseconds.
     * @param topicNamePattern Optional filter regular expression to restrict topic name endings
     *                         (e.g. ".*_1" to match all topic names ending with "_1").
     * @param identity Optional identity with which the request is executed.
     * @param resultClass Task array class type, elements derived from ExternalTask&lt;TPayload&gt;.
     * @return The fetched external tasks with defined specifications.
     */
    <TPayload, TExternalTask extends ExternalTask<TPayload>> CompletableFuture<ExternalTask<TPayload>[]> fetchAndLockExternalTasks(
            @lombok.NonNull String workerId,
            @lombok.NonNull String[] topicNames,
            int maxTasks,
            int lockDuration,
            int responseTimeout,
            Pattern topicNamePattern,
            Identity identity,
            @lombok.NonNull Class<TExternalTask[]> resultClass);

    /**
     * @brief Extend lock duration.
     * @param externalTaskId ID of external task.
     * @param workerId Worker ID of the extend lock request.
     * @param newDuration New duration in milliseconds from now on.
     * @param identity Optional identity with which the request is executed.
     * @return Awaitable status. Task able to await the lock extend operation.
     */
    CompletableFuture<Void> extendLock(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, int newDuration, Identity identity);
    
    /**
     * @brief Handle task error and its retries and timeouts.
     * @param externalTaskId ID of external task.
     * @param workerId Worker ID of the handle error request.
     * @param error Error to be reported to the Process Engine.
     * @param identity Optional identity with which the request is executed.
     * @return Awaitable status. Task able to await the error handling operation.
     */
    CompletableFuture<Void> handleError(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, @lombok.NonNull ExternalTaskError error, Identity identity) throws UnsupportedEncodingException, URISyntaxException, IOException, InterruptedException;
    
    /**
     * @brief Finish external task.
     * @param <TResultType> Result type.
     * @param externalTaskId ID of external task.
     * @param workerId Worker ID of the complete external task request.
     * @param result Result obtained from the process.
     * @param identity Optional identity with which the request is executed.
     * @return Awaitable status. Task able to await the external task finishing operation.
     */
    <TResultType> CompletableFuture<Void> finishExternalTask(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, @lombok.NonNull TResultType result, Identity identity) throws UnsupportedEncodingException, URISyntaxException, IOException, InterruptedException;
}
