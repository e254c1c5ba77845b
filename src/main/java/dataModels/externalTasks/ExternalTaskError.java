package dataModels.externalTasks;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;

import lombok.Builder;
import lombok.Getter;

/**
 * @brief Error of an external task, reported to the Process Engine.
 */
@Getter
@JsonIncludeProperties({ "errorCode", "errorMessage", "errorDetails" })
public class ExternalTaskError extends Exception {
    private final String errorCode;
    private final String errorMessage;
    /**
     * A stack trace array or a string.
     */
    private final Object errorDetails;

    @Builder
    public ExternalTaskError(String errorCode, String errorMessage, Object errorDetails) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }
}
