package dataModels.processDefinitions;

import java.util.List;

import lombok.Data;

/**
 * @brief Process definition with its XML and the process models it holds.
 */
@Data
public class ProcessDefinition {
    private String processDefinitionId;
    private String xml;
    private List<ProcessModel> processModels;

    /**
     * @brief Process model of a process definition.
     */
    @Data
    public static class ProcessModel {
        private String processModelId;
        private String processDefinitionId;
    }
}
