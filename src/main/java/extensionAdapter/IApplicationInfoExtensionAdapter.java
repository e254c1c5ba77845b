package extensionAdapter;

import dataModels.ApplicationInfo;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

/**
 * @brief General management interface for the application
 */
public interface IApplicationInfoExtensionAdapter {

	/**
	 * @brief Get application information of the Process Engine.
	 * @return Task with the application information.
	 */
	CompletableFuture<ApplicationInfo> getApplicationInfo();

	/**
	 * @brief Get address of the authority.
	 * @return Authority address as URI
	 */
	CompletableFuture<URI> getAuthorityAddress();
}
