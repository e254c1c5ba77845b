/*
 * Each test runs against a fresh engine started from stubs/engine.json, with a client built from
 * that engine's URL. Its identity and HTTP client are null, so the client uses the dummy identity
 * and makes its own executor. The assertions pin the values the stub file serves.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertEquals;

import engine.Engine;

import java.net.URI;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ApplicationInfoApiHttpClientTest {
    private Engine engine;
    private ApplicationInfoApiHttpClient client;

    @BeforeEach
    void start() throws Exception {
        engine = Engine.start(0, Path.of("stubs/engine.json"));
        client = new ApplicationInfoApiHttpClient(engine.getUrl(), null, null);
    }

    @AfterEach
    void stop() {
        // Closing shuts down the executor the client made for itself before the engine goes away.
        client.close();
        engine.stop();
    }

    @Test
    void getApplicationInfo() throws Exception {
        assertEquals("Process engine stand-in", client.getApplicationInfo().get().getName());
        assertEquals("1.0.0", client.getApplicationInfo().get().getVersion());
    }

    @Test
    void getAuthorityAddress() throws Exception {
        assertEquals(URI.create("http://localhost:11560/"), client.getAuthorityAddress().get());
    }
}
