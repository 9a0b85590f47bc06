/*
 * Binds the generic CRUD client interface to Task models under the /tasks path.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.Task;

import javax.ws.rs.Path;

@ServiceName("tasks")
@Path("/tasks")
public interface TaskClientResource extends AbstractCrudClientResource<Task> {
}
