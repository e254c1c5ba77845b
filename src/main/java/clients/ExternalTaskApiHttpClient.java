/*
 * Turns each external task operation into one JSON request through the inherited send helper:
 * listing topics, fetching and locking tasks, extending a lock, reporting an error and finishing
 * with a result. Every body except the topic listing carries the workerId, so the engine can tie
 * locks, errors and results to the worker that fetched the task. A null identity falls back to the
 * client's default identity inside send.
 */
package clients;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;
import dataModels.iam.Identity;

import extensionAdapter.IExternalTaskExtensionAdapter;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

/**
 * @brief HTTP client for the external task routes of the Process Engine.
 */
public class ExternalTaskApiHttpClient extends Client implements IExternalTaskExtensionAdapter {
    public ExternalTaskApiHttpClient(@lombok.NonNull URI engineUrl, Identity identity, HttpClient httpClient) {
        super(engineUrl, identity, httpClient);
    }

    @Override
    public CompletableFuture<String[]> getAllDeployedTopics(Identity identity) {
        return send("GET", "/external_tasks/deployed_topics", null, identity, String[].class);
    }

    @Override
    public <TPayload, TExternalTask extends ExternalTask<TPayload>> CompletableFuture<ExternalTask<TPayload>[]> fetchAndLockExternalTasks(
            @lombok.NonNull String workerId,
            @lombok.NonNull String[] topicNames,
            int maxTasks,
            int lockDuration,
            int responseTimeout,
            Pattern topicNamePattern,
            Identity identity,
            @lombok.NonNull Class<TExternalTask[]> resultClass) {
        // The body is a Jackson tree. topicNames here, and the error and result objects below, are
        // embedded with putPOJO and serialized by the mapper. A null pattern goes out as a JSON
        // null rather than being left out.
        final Object body = mapper.createObjectNode()
                .put("workerId", workerId)
                .putPOJO("topicNames", topicNames)
                .put("maxTasks", maxTasks)
                .put("lockDuration", lockDuration)
                .put("responseTimeout", responseTimeout)
                .put("topicNamePattern", topicNamePattern == null ? null : topicNamePattern.pattern());
        // The identity mapping widens the TExternalTask[] future to the declared
        // ExternalTask<TPayload>[] type through array covariance. The elements stay instances of
        // the caller's subclass, whose class gave Jackson the concrete payload type.
        return send("POST", "/external_tasks/fetch_and_lock", body, identity, resultClass).thenApply(tasks -> tasks);
    }

    @Override
    public CompletableFuture<Void> extendLock(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, int newDuration, Identity identity) {
        // newDuration is sent under the key additionalDuration; the tests show the engine's lock
        // expiry moving later after this call.
        final Object body = mapper.createObjectNode().put("workerId", workerId).put("additionalDuration", newDuration);
        return send("PUT", "/external_tasks/" + externalTaskId + "/extend_lock", body, identity, Void.class);
    }

    @Override
    public CompletableFuture<Void> handleError(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, @lombok.NonNull ExternalTaskError error, Identity identity) {
        final Object body = mapper.createObjectNode().put("workerId", workerId).putPOJO("error", error);
        return send("PUT", "/external_tasks/" + externalTaskId + "/error", body, identity, Void.class);
    }

    @Override
    public <TResultType> CompletableFuture<Void> finishExternalTask(@lombok.NonNull String externalTaskId, @lombok.NonNull String workerId, @lombok.NonNull TResultType result, Identity identity) {
        final Object body = mapper.createObjectNode().put("workerId", workerId).putPOJO("result", result);
        return send("PUT", "/external_tasks/" + externalTaskId + "/finish", body, identity, Void.class);
    }
}
