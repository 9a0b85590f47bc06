/*
 * Serves a read-only JSON export of a ZooKeeper subtree under /zk/export. The URL remainder after
 * that prefix becomes the node path. The work is handed to ZKImportExportComponent together with a
 * Curator client taken from CuratorComponent.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.ZKImportExportClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ZNodeDump;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ZKImportExportComponent;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAX-RS endpoint for ZKImportExportComponent.
 */
@ServiceName("zk-import-export")
@Path("/zk/export")
public class ZKImportExportResource extends AbstractResource implements ZKImportExportClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(ZKImportExportResource.class);
  private final ZKImportExportComponent zookeeperComponent;
  private final CuratorComponent curatorComponent;

  @Inject
  public ZKImportExportResource(ZKImportExportComponent zookeeperComponent,
                                CuratorComponent curatorComponent,
                                ServiceInstanceFactory serviceFactory) {
    super(serviceFactory);
    this.zookeeperComponent = zookeeperComponent;
    this.curatorComponent = curatorComponent;
  }

  /**
   * The {path:.*} template also matches slashes, so GET /zk/export/a/b yields "a/b", which becomes
   * "/a/b". An empty remainder becomes "/", the root. When a query parameter is absent, recursive
   * is true, encodeValues is "base64" and ephemeral is false. Missing list parameters arrive as
   * empty lists.
   */
  @GET
  @Path("{path:.*}")
  @Produces(MediaType.APPLICATION_JSON)
  public ZNodeDump getNodeInfo(
      @PathParam("path") String path,
      @QueryParam("recursive") @DefaultValue("true") Boolean recursive,
      @QueryParam("excludePaths") final List<String> excludePaths,
      @QueryParam("includePaths") final List<String> includePaths,
      @QueryParam("encodeValues") @DefaultValue("base64") String encodeValues,
      @QueryParam("ephemeral") @DefaultValue("false") Boolean ephemeral)
      throws Exception {
    // usingNamespace("") gives a view with no namespace, so "/" + path resolves from the ZooKeeper
    // root even if the shared client is namespaced.
    return zookeeperComponent.getNodeInfo(curatorComponent.get().usingNamespace(""), "/" + path, recursive,
        excludePaths, includePaths, encodeValues, ephemeral);
  }

}
