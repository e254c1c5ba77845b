package dataModels.externalTasks;

import lombok.Data;

/**
 * @brief External task fetched from the Process Engine. Callers derive their own task class,
 *        e.g. class MyTask extends ExternalTask&lt;MyPayload&gt; {}, and pass MyTask[].class.
 * @param <TPayload> Payload class type.
 */
@Data
public class ExternalTask<TPayload> {
    private String id;
    private TPayload payload;
}
