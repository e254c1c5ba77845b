package extensionAdapter;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;

import java.util.concurrent.CompletableFuture;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @brief Management interface definition for process instances.
 */
public interface IProcessInstanceExtensionAdapter {
    @AllArgsConstructor
    @NoArgsConstructor
    @Data @Builder
    class ProcessInstanceQueryOptions {
        private Identity identity;
        private Boolean includeXml;
        /**
         * The builder sets offset to 0 unless the caller sets it. The all-args constructor does
         * not apply this default and accepts null.
         */
        @Builder.Default
        private Integer offset = 0;
        /**
         * The builder sets limit to 0 unless the caller sets it. As with offset, the all-args
         * constructor can pass null here.
         */
        @Builder.Default
        private Integer limit = 0;
        private ProcessInstanceQuery.ProcessInstanceSortSettings sortSettings;
    }

    /**
     * @brief Queries for process instances using the provided filter.
     * @param processInstanceQuery ProcessInstanceQuery object representing the query filter.
     * @param options ProcessInstanceQueryOptions, including identity to execute the request, and options to include XML and page size values.
     * @return One-time subscription task that fetches the list of process instances that matches the filter.
     */
    CompletableFuture<ProcessInstance.ProcessInstanceList> query(
            @lombok.NonNull ProcessInstanceQuery processInstanceQuery,
            ProcessInstanceQueryOptions options);

    /**
     * @brief Get the process definition by its ID.
     * @param processDefinitionId Process definition ID of desired process definition.
     * @param identity Optional identity with which the request is executed.
     * @return (Awaitable) Full process definition.
     */
    CompletableFuture<ProcessDefinition> getProcessDefinition(
            @lombok.NonNull String processDefinitionId,
            Identity identity);

    /**
     * @brief Get the process model of the given process definition ID.
     * @param processDefinitionId Process definition ID of desired process model.
     * @param identity            Optional identity with which the request is executed.
     * @return Process model of the given process definition.
     */
    CompletableFuture<ProcessDefinition.ProcessModel> getProcessModel(
            @lombok.NonNull String processDefinitionId,
            Identity identity);

    /**
     * @brief Transfer the ownership of the given Process Instance ID to another
     *        identity that must be authorized to read and write to this process
     *        instance.
     * @param processInstanceId The Process Instance ID to transfer from the
     *                          activated identity to the new identity.
     * @param newOwner          New owner identity.
     * @param identity          Optional identity with which the request is executed.
     * @return Awaitable task to execute the current process of transferring the
     *         ownership of the given process instance ID.
     */
    CompletableFuture<Void> transferOwnership(
            @lombok.NonNull String processInstanceId,
            @lombok.NonNull Identity newOwner,
            Identity identity);

    /**
     * @brief Terminate the given process instance ID.
     * @param processInstanceId The Process Instance ID to terminate.
     * @param identity          Optional identity with which the request is
     *                          executed.
     * @return Awaitable task to execute the current process of terminating the
     *         given process instance ID.
     */
    CompletableFuture<Void> terminateProcessInstance(
            @lombok.NonNull String processInstanceId,
            Identity identity);

    /**
     * @brief Class to overload method for options.
     * @see retryProcessInstance
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data @Builder
    class ProcessInstanceRetryOptions {
        /**
         * Retry options have no builder defaults, so any field the caller leaves unset stays null.
         * The all-args constructor follows declaration order, so moving a field changes positional
         * callers.
         */
        private String flowNodeInstanceId;
        /**
         * Typed as Object, so the compiler accepts a start token of any type.
         */
        private Object newStartToken;
        private Boolean updateProcessModel;
        private Identity identity;
    }

    /**
     * @brief Retry process instance on given flow node or start FlowNodeInstanceId with given variables.
     * @param processInstanceId ID of process instance.
     * @param options Retry options.
     * @return Awaitable task to execute the current process of retrying a
     *         process.
     */
    CompletableFuture<Void> retryProcessInstance(
            @lombok.NonNull String processInstanceId,
            ProcessInstanceRetryOptions options);

    /**
     * @brief Delete process instances given by array of process instance Id's.
     * @param processInstanceIds Process instances to be deleted.
     * @param skipCustomListeners Flag to skip custom listeners.
     * @param identity Optional identity with which the request is executed.
     * @return Awaitable task to execute the current process of deleting the
     *         processes.
     */
    CompletableFuture<Void> deleteProcessInstances(
            @lombok.NonNull String[] processInstanceIds,
            boolean skipCustomListeners,
            Identity identity);
}
