package dataModels.processInstance;

import java.util.List;

import lombok.Data;

/**
 * @brief Process instance; xml is only set when a query asks for it.
 */
@Data
public class ProcessInstance {
    private String processInstanceId;
    private String processModelId;
    private String processDefinitionId;
    private String ownerId;
    private String state;
    private String xml;

    /**
     * @brief One page of process instances and the count of all that match the query.
     */
    @Data
    public static class ProcessInstanceList {
        private List<ProcessInstance> processInstances;
        private int totalCount;
    }
}
