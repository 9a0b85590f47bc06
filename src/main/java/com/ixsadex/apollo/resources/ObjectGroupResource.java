/*
 * Serves the generic create, read, update and delete endpoints of DefaultCrudResource for
 * ObjectGroup entities under /groups, and satisfies the ObjectGroupClientResource interface. All
 * request handling comes from the base class; this class only supplies the entity class and the
 * injected store, service factory and link manager.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.ws.rs.Path;

/**
 * CRUD of the object groups, kept in the ObjectGroup item store.
 */
@ServiceName("groups")
@Path("/groups")
public class ObjectGroupResource extends DefaultCrudResource<ObjectGroup> implements ObjectGroupClientResource {

  @Inject
  public ObjectGroupResource(ItemReadWriteStore<ObjectGroup> store, ServiceInstanceFactory serviceFactory,
                             LinkManager linkManager) {
    // Passing ObjectGroup.class gives the base class the entity type at runtime, which the generic
    // parameter alone does not carry after erasure.
    super(ObjectGroup.class, store, serviceFactory, linkManager);
  }
}
