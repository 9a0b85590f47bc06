/*
 * Exposes task entities over REST under the tasks path, building on the generic CRUD resource and
 * storing them through the injected store. Its entity schema is assembled from the Jackson
 * subtypes declared on Task, so each concrete task kind gets its own object schema. Deleting a
 * task first asks the jobs service to reset the job configuration tied to that task, then runs the
 * normal deletion. The client component is kept only for that call to the jobs service.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("tasks")
@Path("/tasks")
public class TaskResource extends DefaultCrudResource<Task> implements TaskClientResource {

    private final ClientComponent clientComponent;
    /**
     * Instance field rather than static, so each resource instance looks up the same named logger.
     */
    private final Logger LOG = LoggerFactory.getLogger(TaskResource.class);

    @Inject
    public TaskResource(ItemReadWriteStore<Task> itemStoreProvider,
                        ServiceInstanceFactory serviceFactory,
                        LinkManager linkManager,
                        ClientComponent clientComponent) {
        super(Task.class, itemStoreProvider, serviceFactory, linkManager);
        this.clientComponent = clientComponent;
    }

    @Override
    protected ObjectType doGetEntitySchema() {
        final ObjectType schema = ObjectType.create();
        // Every subtype listed in Task's JsonSubTypes annotation becomes one oneOf branch; a Task
        // class without that annotation would make getDeclaredAnnotation return null here.
        for (JsonSubTypes.Type type : Task.class.getDeclaredAnnotation(JsonSubTypes.class).value()) {
            ObjectType oneOfSchema = SchemaGenerator.processObject(type.value());
            // Pins the discriminator: for a subtype named N, "type" defaults to N, accepts only N
            // and is hinted readonly, so each branch matches exactly one task kind.
            oneOfSchema.withProperty("type", StringType.create().withDefaultValue(type.name()).withAllowedValues(type.name()).withHints("readonly"));
            oneOfSchema.withRequired("type");
            // Rejecting extra properties keeps a document from matching more than one branch
            // through fields of another subtype.
            oneOfSchema.withAdditionalProperties(false);
            schema.addOneOf(oneOfSchema);
        }

        return schema;
    }

    @Override
    protected boolean doDeleteEntity(String id, int version) throws RESTError {
        try {
            // First, reset the schedule on the associated job
            clientComponent.executeWithRetries(JobClientResource.class, jobClient -> {
                // The job is addressed by the simple name of the task's resource name, so the task
                // id alone determines which job gets reset.
                jobClient.resetJobConfig(FusionResource.task(id).getSimpleName());
            });
        } catch (RESTError restError) {
            // A 404 means there was no job to reset; it is logged without the stack trace and
            // deletion still proceeds, as it does for every other RESTError.
            if (restError.getHttpStatus() == 404) {
                // The associated job doesn't exist
                LOG.warn("Could not reset task schedule after deleting task '" + id + "' because it does not exist");
            } else {
                // Any other failure is logged and the deletion goes on
                LOG.warn("Could not reset task schedule after deleting task '" + id + "'", restError);
            }
        }

        // Then remove the task
        return super.doDeleteEntity(id, version);
    }
}
