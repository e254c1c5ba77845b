package dataModels.processInstance;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @brief Query filter for process instances; a null field matches any value.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data @Builder
public class ProcessInstanceQuery {
    private String processInstanceId;
    private String processModelId;
    private String processDefinitionId;
    private String state;
    private String ownerId;

    /**
     * @brief Sort settings: the field to sort by and the direction ("asc" or "desc").
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data @Builder
    public static class ProcessInstanceSortSettings {
        private String sortBy;
        private String sortDir;
    }
}
