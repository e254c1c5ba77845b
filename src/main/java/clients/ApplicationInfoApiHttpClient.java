/*
 * Maps the engine's two application routes onto GET requests through the inherited send helper.
 * Each future fails on a non-2xx answer and otherwise holds the answer parsed as JSON.
 */
package clients;

import dataModels.ApplicationInfo;
import dataModels.iam.Identity;

import extensionAdapter.IApplicationInfoExtensionAdapter;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;

/**
 * @brief HTTP client for the application routes of the Process Engine.
 */
public class ApplicationInfoApiHttpClient extends Client implements IApplicationInfoExtensionAdapter {
    public ApplicationInfoApiHttpClient(@lombok.NonNull URI engineUrl, Identity identity, HttpClient httpClient) {
        super(engineUrl, identity, httpClient);
    }

    @Override
    public CompletableFuture<ApplicationInfo> getApplicationInfo() {
        return send("GET", "/application/info", null, null, ApplicationInfo.class);
    }

    @Override
    public CompletableFuture<URI> getAuthorityAddress() {
        // The body is parsed as JSON into a URI, so the engine has to answer with the address as a
        // JSON string.
        return send("GET", "/application/authority", null, null, URI.class);
    }
}
