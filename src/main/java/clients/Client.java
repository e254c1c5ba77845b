package clients;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import dataModels.iam.Identity;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @brief Common base of the HTTP clients: engine URL, default identity, HTTP client, JSON mapper
 *        and the request helper.
 */
public abstract class Client implements AutoCloseable {
    /**
     * Identity used when none is given.
     */
    public static final Identity dummyIdentity = new Identity("dummy_token", "dummy_user");

    protected final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * Engine URL without a trailing slash, the base of every route.
     */
    private final String engineUrl;
    private final Identity identity;
    private final HttpClient httpClient;
    /**
     * Executor of the HTTP client this client made for itself; null when the caller gave one.
     */
    private final ExecutorService ownExecutor;

    /**
     * @param engineUrl URL of the Process Engine.
     * @param identity Default identity of the requests; null for the dummy identity.
     * @param httpClient HTTP client to use; null to make one that close() releases.
     */
    protected Client(@lombok.NonNull URI engineUrl, Identity identity, HttpClient httpClient) {
        this.engineUrl = engineUrl.toString().replaceFirst("/$", "");
        this.identity = identity != null ? identity : dummyIdentity;
        this.ownExecutor = httpClient == null ? Executors.newCachedThreadPool() : null;
        this.httpClient = httpClient != null ? httpClient : HttpClient.newBuilder().executor(this.ownExecutor).build();
    }

    /**
     * @brief Sends a request to the Process Engine.
     * @param method HTTP method.
     * @param path Route below the engine URL, starting with "/".
     * @param body Object sent as JSON, or null.
     * @param identity Identity of the request; null for the client's default identity.
     * @param resultClass Class of the JSON answer; Void.class for none.
     * @return The answer; fails with the status and body on a non-2xx answer.
     */
    protected <T> CompletableFuture<T> send(String method, String path, Object body, Identity identity, Class<T> resultClass) {
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(engineUrl + path))
                    .header("Authorization", "Bearer " + (identity != null ? identity : this.identity).getToken())
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                    .build();
        } catch (JsonProcessingException e) {
            return CompletableFuture.failedFuture(e);
        }
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() / 100 != 2) {
                throw new CompletionException(new IOException(method + " " + path + " answered " + response.statusCode() + ": " + response.body()));
            }
            try {
                return resultClass == Void.class ? null : mapper.readValue(response.body(), resultClass);
            } catch (JsonProcessingException e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * @brief Releases the HTTP client if this client made it for itself.
     */
    @Override
    public void close() {
        if (ownExecutor != null) {
            ownExecutor.shutdownNow();
        }
    }
}
