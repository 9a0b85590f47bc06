/*
 * Declares a single JAX-RS GET at /zk/export that returns a ZNodeDump of ZooKeeper data starting
 * from a path.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ZNodeDump;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName(ZKImportExportClientResource.NAME)
@Path(ZKImportExportClientResource.BASE_PATH)
public interface ZKImportExportClientResource extends AbstractClientResource {

    String NAME = "zk-import-export";

    String BASE_PATH = "/zk/export";

    /**
     * When a query parameter is absent its default applies: recursive is true, values is "base64"
     * and ephemeral is false. path has no default and is null if omitted. excludePaths and
     * includePaths collect every repeated occurrence of their parameter, so
     * ?excludePaths=/a&excludePaths=/b gives ["/a", "/b"], and each is empty when absent.
     */
    @GET
    @ApiOperation(value = "Download information from ZooKeeper")
    @Produces(MediaType.APPLICATION_JSON)
    ZNodeDump getNodeInfo(@ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("path") String fromPath,
                          @ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("recursive") @DefaultValue("true") Boolean recurse,
                          @ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("excludePaths") List<String> excludePaths,
                          @ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("includePaths") List<String> includePaths,
                          @ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("values") @DefaultValue("base64") String values,
                          @ApiParam(value = "NEEDS DEVELOPER REVIEW")
                          @QueryParam("ephemeral") @DefaultValue("false") Boolean ephemeral) throws Exception;
}
