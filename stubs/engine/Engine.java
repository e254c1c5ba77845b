/*
 * A stand-in for the process engine, not the process engine. It serves the routes the library
 * calls from in-memory state loaded from a JSON file (stubs/engine.json), so that the library's
 * code can run, and prints one line for each change it makes.
 */
package engine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * @brief Stand-in for the process engine: a request without a Bearer token answers 401, an
 *        unknown id 404, a task not locked by the asking worker 409. Durations in milliseconds.
 */
public class Engine {
    /**
     * The in-memory state, loaded from the data file.
     */
    private final ObjectNode data;
    private final ObjectMapper mapper = new ObjectMapper();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    /**
     * @brief Answer of a route: an object sent as JSON, or null for 204.
     */
    @FunctionalInterface
    private interface Route {
        Object handle(String[] path, JsonNode body, String query) throws Exception;
    }

    /**
     * @brief Starts the stand-in: arguments port and data file.
     */
    public static void main(String[] args) throws IOException {
        System.out.println("Process engine stand-in listening on " + start(Integer.parseInt(args[0]), Path.of(args[1])).getUrl());
    }

    /**
     * @brief Starts the stand-in on the given port (0: a free port) with the state of the data file.
     */
    public static Engine start(int port, Path dataFile) throws IOException {
        return new Engine(port, dataFile);
    }

    private Engine(int port, Path dataFile) throws IOException {
        data = (ObjectNode) mapper.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        route("/application/info", (path, body, query) -> data.get("applicationInfo"));
        route("/application/authority", (path, body, query) -> data.get("authorityAddress"));
        route("/external_tasks/deployed_topics", (path, body, query) -> all("externalTasks").map(task -> task.get("topic").asText()).distinct().toArray());
        route("/external_tasks/fetch_and_lock", (path, body, query) -> fetchAndLock(body));
        route("/external_tasks/", (path, body, query) -> changeExternalTask(path[1], path[2], body));
        route("/process_definitions/", (path, body, query) -> processDefinition(path));
        route("/process_instances/query", (path, body, query) -> queryProcessInstances(body));
        route("/process_instances", (path, body, query) -> path.length == 1 ? deleteProcessInstances(query) : changeProcessInstance(path[1], path[2], body));
        server.start();
    }

    public URI getUrl() {
        return URI.create("http://localhost:" + server.getAddress().getPort());
    }

    /**
     * @brief The external task's current state, for tests.
     */
    public synchronized ObjectNode externalTask(String id) {
        return find("externalTasks", "id", id);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Routes run one at a time; a long poll lets others run while it waits.
     */
    private void route(String context, Route route) {
        server.createContext(context, exchange -> {
            int status = 200;
            byte[] answer = new byte[0];
            try {
                final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ")) {
                    throw new SecurityException();
                }
                final String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
                final JsonNode body = mapper.readTree(exchange.getRequestBody());
                final Object result;
                synchronized (this) {
                    result = route.handle(path, body, exchange.getRequestURI().getQuery());
                    notifyAll();
                }
                if (result == null) {
                    status = 204;
                } else {
                    answer = mapper.writeValueAsBytes(result);
                }
            } catch (SecurityException e) {
                status = 401;
            } catch (NoSuchElementException | ArrayIndexOutOfBoundsException e) {
                status = 404;
            } catch (IllegalStateException e) {
                status = 409;
            } catch (Exception e) {
                status = 500;
                answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
    }

    private Stream<ObjectNode> all(String collection) {
        return StreamSupport.stream(data.get(collection).spliterator(), false).map(ObjectNode.class::cast);
    }

    private ObjectNode find(String collection, String idField, String id) {
        return all(collection).filter(node -> node.path(idField).asText().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Pending tasks of the topics (matching the pattern when one is sent), not locked by another
     * worker; waits up to responseTimeout for one, else answers an empty array.
     */
    private List<ObjectNode> fetchAndLock(JsonNode body) throws InterruptedException {
        final String workerId = body.get("workerId").asText();
        final List<String> topics = StreamSupport.stream(body.get("topicNames").spliterator(), false).map(JsonNode::asText).collect(Collectors.toList());
        final Pattern pattern = body.path("topicNamePattern").isTextual() ? Pattern.compile(body.get("topicNamePattern").asText()) : null;
        final long deadline = System.currentTimeMillis() + body.get("responseTimeout").asLong();
        while (true) {
            final long now = System.currentTimeMillis();
            final List<ObjectNode> tasks = all("externalTasks")
                    .filter(task -> task.get("state").asText().equals("pending")
                            && topics.contains(task.get("topic").asText())
                            && (pattern == null || pattern.matcher(task.get("topic").asText()).matches())
                            && (task.path("workerId").asText(workerId).equals(workerId) || task.path("lockExpirationTime").asLong() < now))
                    .limit(body.get("maxTasks").asInt())
                    .collect(Collectors.toList());
            if (!tasks.isEmpty() || now >= deadline) {
                for (ObjectNode task : tasks) {
                    task.put("workerId", workerId).put("lockExpirationTime", now + body.get("lockDuration").asLong());
                    System.out.println("external task " + task.get("id").asText() + " locked by " + workerId);
                }
                return tasks;
            }
            wait(Math.min(100, deadline - now));
        }
    }

    /**
     * extend_lock, error and finish, only by the worker that holds the lock.
     */
    private Object changeExternalTask(String id, String action, JsonNode body) {
        final ObjectNode task = find("externalTasks", "id", id);
        if (!task.get("state").asText().equals("pending") || !task.path("workerId").asText().equals(body.get("workerId").asText())) {
            throw new IllegalStateException();
        }
        switch (action) {
            case "extend_lock":
                task.put("lockExpirationTime", System.currentTimeMillis() + body.get("additionalDuration").asLong());
                System.out.println("external task " + id + " lock extended");
                break;
            case "error":
                task.put("state", "error").set("error", body.get("error"));
                System.out.println("external task " + id + " error " + body.get("error").get("errorCode").asText() + ": " + body.get("error").get("errorMessage").asText());
                break;
            case "finish":
                task.put("state", "finished").set("result", body.get("result"));
                System.out.println("external task " + id + " finished with result " + body.get("result"));
                break;
            default:
                throw new NoSuchElementException();
        }
        return null;
    }

    /**
     * The definition, or with /process_model its (first) process model.
     */
    private JsonNode processDefinition(String[] path) {
        final ObjectNode definition = find("processDefinitions", "processDefinitionId", path[1]);
        if (path.length == 2) {
            return definition;
        } else if (path[2].equals("process_model")) {
            return definition.get("processModels").get(0);
        }
        throw new NoSuchElementException();
    }

    /**
     * Filters by the non-null query fields, sorts, counts, then pages (limit 0: all); adds the
     * definition's xml only with includeXml.
     */
    private Map<String, Object> queryProcessInstances(JsonNode body) {
        final JsonNode query = body.get("query");
        final Comparator<ObjectNode> order = Comparator.comparing(instance -> instance.path(body.path("sortSettings").path("sortBy").asText()).asText());
        final List<ObjectNode> matches = all("processInstances")
                .filter(instance -> query.properties().stream().allMatch(field -> field.getValue().isNull() || field.getValue().equals(instance.get(field.getKey()))))
                .sorted(body.path("sortSettings").path("sortDir").asText().equalsIgnoreCase("desc") ? order.reversed() : order)
                .collect(Collectors.toList());
        final int limit = body.path("limit").asInt();
        final List<ObjectNode> page = matches.stream()
                .skip(body.path("offset").asInt())
                .limit(limit == 0 ? Long.MAX_VALUE : limit)
                .map(instance -> body.path("includeXml").asBoolean()
                        ? instance.deepCopy().put("xml", find("processDefinitions", "processDefinitionId", instance.get("processDefinitionId").asText()).get("xml").asText())
                        : instance)
                .collect(Collectors.toList());
        return Map.of("processInstances", page, "totalCount", matches.size());
    }

    /**
     * owner sets the owner to the new owner's userId, terminate and retry set the state.
     */
    private Object changeProcessInstance(String id, String action, JsonNode body) {
        final ObjectNode instance = find("processInstances", "processInstanceId", id);
        switch (action) {
            case "owner":
                instance.put("ownerId", body.get("newOwner").get("userId").asText());
                break;
            case "terminate":
                instance.put("state", "terminated");
                break;
            case "retry":
                instance.put("state", "running");
                break;
            default:
                throw new NoSuchElementException();
        }
        System.out.println("process instance " + id + " changed: " + instance);
        return null;
    }

    /**
     * Removes the instances of the processInstanceIds parameter, or none when one is unknown.
     */
    private Object deleteProcessInstances(String query) {
        final List<String> ids = List.of(query.replaceFirst(".*processInstanceIds=([^&]*).*", "$1").split(","));
        ids.forEach(id -> find("processInstances", "processInstanceId", id));
        data.set("processInstances", mapper.valueToTree(all("processInstances").filter(instance -> !ids.contains(instance.get("processInstanceId").asText())).collect(Collectors.toList())));
        System.out.println("process instances " + ids + " deleted");
        return null;
    }
}
