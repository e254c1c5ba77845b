import dataModels.externalTasks.ExternalTask;

import java.net.URI;
import java.util.Map;

import rendaZa.RendaZa;

import types.ExternalTaskWorkerConfig;

/**
 * @brief Example: a worker that adds the two numbers of each "calculate" task of the engine at
 *        the given URL, prints what it did, and stops once no task came for three seconds.
 */
public class Example {
    static class CalculationPayload {
        public int a;
        public int b;
    }

    static class CalculationTask extends ExternalTask<CalculationPayload> {}

    private static volatile long lastTask = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        try (RendaZa<CalculationPayload, Map<String, Integer>, CalculationTask> worker = new RendaZa<>(
                URI.create(args[0]),
                "example-worker",
                30_000,
                "calculate",
                (payload, externalTask, abortSignal) -> {
                    lastTask = System.currentTimeMillis();
                    System.out.println("task " + externalTask.getId() + ": " + payload.a + " + " + payload.b + " = " + (payload.a + payload.b));
                    return Map.of("sum", payload.a + payload.b);
                },
                ExternalTaskWorkerConfig.builder().longpollingTimeout(1_000).build(),
                CalculationTask[].class)) {
            worker.onWorkerError((errorType, error, externalTask) -> System.out.println(errorType + ": " + error));
            worker.start();
            while (System.currentTimeMillis() - lastTask < 3_000) {
                Thread.sleep(100);
            }
            worker.stop();
        }
        System.out.println("worker stopped");
    }
}
