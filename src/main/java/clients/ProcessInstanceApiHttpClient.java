/*
 * Maps process instance and process definition operations onto engine routes through the inherited
 * send helper. query and retryProcessInstance take an options object: its fields fill the JSON
 * body and its identity authorizes the call. The other calls take the identity directly. Calls
 * without a meaningful answer pass Void.class, so their futures complete with null.
 */
package clients;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;

import extensionAdapter.IProcessInstanceExtensionAdapter;

import java.net.URI;
import java.net.http.HttpClient;
import java.util.concurrent.CompletableFuture;

/**
 * @brief HTTP client for the process instance and process definition routes of the Process Engine.
 *        Null options take the engine's defaults; an identity given with a call wins over the
 *        client's default identity.
 */
public class ProcessInstanceApiHttpClient extends Client implements IProcessInstanceExtensionAdapter {
    public ProcessInstanceApiHttpClient(@lombok.NonNull URI engineUrl, Identity identity, HttpClient httpClient) {
        super(engineUrl, identity, httpClient);
    }

    @Override
    public CompletableFuture<ProcessInstance.ProcessInstanceList> query(@lombok.NonNull ProcessInstanceQuery processInstanceQuery, ProcessInstanceQueryOptions options) {
        // Falling back to a fresh options object keeps the getters below from dereferencing null.
        final ProcessInstanceQueryOptions queryOptions = options != null ? options : new ProcessInstanceQueryOptions();
        // The mapper serializes the query object and the sort settings whole, so null filter
        // fields go out as JSON nulls. The tests show that an empty query matches every instance.
        final Object body = mapper.createObjectNode()
                .putPOJO("query", processInstanceQuery)
                .put("offset", queryOptions.getOffset())
                .put("limit", queryOptions.getLimit())
                .put("includeXml", queryOptions.getIncludeXml())
                .putPOJO("sortSettings", queryOptions.getSortSettings());
        // The answer is one page of instances plus totalCount, which counts all matches whatever
        // the offset and limit; in the tests, 4 match and 2 are returned.
        return send("POST", "/process_instances/query", body, queryOptions.getIdentity(), ProcessInstance.ProcessInstanceList.class);
    }

    @Override
    public CompletableFuture<ProcessDefinition> getProcessDefinition(@lombok.NonNull String processDefinitionId, Identity identity) {
        return send("GET", "/process_definitions/" + processDefinitionId, null, identity, ProcessDefinition.class);
    }

    @Override
    public CompletableFuture<ProcessDefinition.ProcessModel> getProcessModel(@lombok.NonNull String processDefinitionId, Identity identity) {
        return send("GET", "/process_definitions/" + processDefinitionId + "/process_model", null, identity, ProcessDefinition.ProcessModel.class);
    }

    @Override
    public CompletableFuture<Void> transferOwnership(@lombok.NonNull String processInstanceId, @lombok.NonNull Identity newOwner, Identity identity) {
        // The new owner identity, token included, is serialized as the newOwner field. The
        // identity argument only chooses the Bearer token of the request.
        return send("PUT", "/process_instances/" + processInstanceId + "/owner", mapper.createObjectNode().putPOJO("newOwner", newOwner), identity, Void.class);
    }

    @Override
    public CompletableFuture<Void> terminateProcessInstance(@lombok.NonNull String processInstanceId, Identity identity) {
        return send("PUT", "/process_instances/" + processInstanceId + "/terminate", null, identity, Void.class);
    }

    @Override
    public CompletableFuture<Void> retryProcessInstance(@lombok.NonNull String processInstanceId, ProcessInstanceRetryOptions options) {
        final ProcessInstanceRetryOptions retryOptions = options != null ? options : new ProcessInstanceRetryOptions();
        final Object body = mapper.createObjectNode()
                .put("flowNodeInstanceId", retryOptions.getFlowNodeInstanceId())
                .putPOJO("newStartToken", retryOptions.getNewStartToken())
                .put("updateProcessModel", retryOptions.getUpdateProcessModel());
        // Unlike the other calls, the identity for the request comes from the options object.
        return send("PUT", "/process_instances/" + processInstanceId + "/retry", body, retryOptions.getIdentity(), Void.class);
    }

    @Override
    public CompletableFuture<Void> deleteProcessInstances(@lombok.NonNull String[] processInstanceIds, boolean skipCustomListeners, Identity identity) {
        // The ids are joined with commas into one query parameter. For example, instance-1 and
        // instance-2 give processInstanceIds=instance-1,instance-2&skipCustomListeners=false. An
        // id that makes an invalid URI throws from URI.create in send before any future exists.
        return send("DELETE", "/process_instances?processInstanceIds=" + String.join(",", processInstanceIds) + "&skipCustomListeners=" + skipCustomListeners, null, identity, Void.class);
    }
}
