package types;

import dataModels.iam.Identity;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;

/**
 * @brief Configuration of an external task worker; durations in milliseconds. A null field
 *        takes the worker's default.
 */
@Getter
@Builder
public class ExternalTaskWorkerConfig {
    public Identity identity;
    public Integer lockDuration;
    public Integer longpollingTimeout;
    public Integer maxTasks;
    public Pattern payloadFilter;
    public String workerId;
}
