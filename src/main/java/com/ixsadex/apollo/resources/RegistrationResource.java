/*
 * Reads the installation's registration record, a JSON object stored at one ZooKeeper node,
 * through Curator, and maps its bytes to RegistrationData with Jackson. When the node is missing,
 * an empty RegistrationData is returned instead of an error. Any other failure becomes a 500.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.RegistrationClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

/**
 * The registration details of the installation, a JSON object kept in ZooKeeper; empty until the
 * installation is registered.
 */
@ServiceName("registration")
@Path("/registration")
public class RegistrationResource extends AbstractResource implements RegistrationClientResource {

  /**
   * The ZooKeeper node that holds the JSON; it is visible to the rest of the package.
   */
  static final String ZK_PATH = "/registration";

  private final CuratorComponent curator;
  private final ObjectMapper mapper;

  @Inject
  public RegistrationResource(ServiceInstanceFactory serviceInstanceFactory, CuratorComponent curator, ObjectMapper mapper) {
    super(serviceInstanceFactory);
    this.curator = curator;
    this.mapper = mapper;
  }

  @Override
  public RegistrationData get() throws RESTError {
    try {
      // The existence check and the read are two separate calls. If the node vanishes between
      // them, getData throws, and the catch below reports a 500 rather than returning the empty
      // result.
      if (curator.get().checkExists().forPath(ZK_PATH) == null) {
        return new RegistrationData();
      }
      // JSON that is malformed or does not fit RegistrationData makes readValue throw, which also
      // ends as a 500.
      return mapper.readValue(curator.get().getData().forPath(ZK_PATH), RegistrationData.class);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }
}
