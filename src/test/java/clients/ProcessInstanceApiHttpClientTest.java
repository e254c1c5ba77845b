/*
 * Tests each process instance call against a fresh engine started from stubs/engine.json. Changes
 * are checked by querying the instance back through the same client. The stub holds six instances:
 * two are owned by alice and four are of model Calculation_Process. Failed calls surface from
 * get() as an ExecutionException wrapping the IOException that send builds from the status and
 * body.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dataModels.iam.Identity;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;

import engine.Engine;

import extensionAdapter.IProcessInstanceExtensionAdapter.ProcessInstanceQueryOptions;
import extensionAdapter.IProcessInstanceExtensionAdapter.ProcessInstanceRetryOptions;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProcessInstanceApiHttpClientTest {
    private Engine engine;
    private ProcessInstanceApiHttpClient client;

    @BeforeEach
    void start() throws Exception {
        engine = Engine.start(0, Path.of("stubs/engine.json"));
        client = new ProcessInstanceApiHttpClient(engine.getUrl(), null, null);
    }

    @AfterEach
    void stop() {
        client.close();
        engine.stop();
    }

    /**
     * Looks up an instance by id with default options. It gives null when the query matches
     * nothing, as it does after a deletion.
     */
    private ProcessInstance instance(String processInstanceId) throws Exception {
        final List<ProcessInstance> instances = client.query(ProcessInstanceQuery.builder().processInstanceId(processInstanceId).build(), null).get().getProcessInstances();
        return instances.isEmpty() ? null : instances.get(0);
    }

    @Test
    void query() throws Exception {
        // With default options, the two alice instances come back in id order. totalCount equals
        // the page size here because nothing is paged away.
        final ProcessInstance.ProcessInstanceList list = client.query(ProcessInstanceQuery.builder().ownerId("alice").build(), null).get();
        assertEquals(2, list.getTotalCount());
        assertEquals(List.of("instance-1", "instance-3"), list.getProcessInstances().stream().map(ProcessInstance::getProcessInstanceId).collect(Collectors.toList()));
    }

    @Test
    void queryFiltersSortsAndPagesTogether() throws Exception {
        // Sorting by id descending, offset 1 skips the first of the four matches and limit 2
        // returns the next two, instance-4 then instance-2. totalCount still counts all 4 matches.
        final ProcessInstanceQueryOptions options = ProcessInstanceQueryOptions.builder()
                .offset(1)
                .limit(2)
                .sortSettings(new ProcessInstanceQuery.ProcessInstanceSortSettings("processInstanceId", "desc"))
                .build();
        final ProcessInstance.ProcessInstanceList list = client.query(ProcessInstanceQuery.builder().processModelId("Calculation_Process").build(), options).get();
        assertEquals(4, list.getTotalCount());
        assertEquals(List.of("instance-4", "instance-2"), list.getProcessInstances().stream().map(ProcessInstance::getProcessInstanceId).collect(Collectors.toList()));
    }

    @Test
    void queryGivesXmlOnlyWithIncludeXml() throws Exception {
        final ProcessInstanceQuery query = ProcessInstanceQuery.builder().processInstanceId("instance-3").build();
        // The same query is sent twice, so includeXml is the only difference between the null xml
        // and the filled one.
        assertNull(client.query(query, ProcessInstanceQueryOptions.builder().includeXml(false).build()).get().getProcessInstances().get(0).getXml());
        assertTrue(client.query(query, ProcessInstanceQueryOptions.builder().includeXml(true).build()).get().getProcessInstances().get(0).getXml().contains("Review_Process"));
    }

    @Test
    void getProcessDefinition() throws Exception {
        assertTrue(client.getProcessDefinition("Review_Definition", null).get().getXml().contains("Review_Process"));
    }

    @Test
    void getProcessModel() throws Exception {
        assertEquals("Calculation_Process", client.getProcessModel("Calculation_Definition", null).get().getProcessModelId());
    }

    @Test
    void transferOwnership() throws Exception {
        // The new owner's userId, carol, becomes the instance's ownerId.
        client.transferOwnership("instance-1", new Identity("token", "carol"), null).get();
        assertEquals("carol", instance("instance-1").getOwnerId());
    }

    @Test
    void terminateProcessInstance() throws Exception {
        client.terminateProcessInstance("instance-1", null).get();
        assertEquals("terminated", instance("instance-1").getState());
    }

    @Test
    void retryProcessInstance() throws Exception {
        // Retrying with a flow node id puts instance-3 back into the running state.
        client.retryProcessInstance("instance-3", ProcessInstanceRetryOptions.builder().flowNodeInstanceId("flowNode-1").build()).get();
        assertEquals("running", instance("instance-3").getState());
    }

    @Test
    void deleteProcessInstances() throws Exception {
        client.deleteProcessInstances(new String[] { "instance-1", "instance-2" }, false, null).get();
        assertNull(instance("instance-1"));
        assertNull(instance("instance-2"));
        // An empty query matches every remaining instance, and 4 left after removing 2 confirms
        // the stub starts with 6.
        assertEquals(4, client.query(new ProcessInstanceQuery(), null).get().getTotalCount());
    }

    @Test
    void anUnknownIdFailsTheFuture() {
        // An unknown definition id is answered with 404, which the failed future carries in its
        // cause's message. terminate fails the same way, but only the exception type is checked
        // there.
        final ExecutionException failed = assertThrows(ExecutionException.class, () -> client.getProcessDefinition("unknown", null).get());
        assertTrue(failed.getCause().getMessage().contains("404"));
        assertThrows(ExecutionException.class, () -> client.terminateProcessInstance("unknown", null).get());
    }
}
