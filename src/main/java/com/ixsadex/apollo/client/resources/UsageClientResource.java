/*
 * Declares the JSON REST interface of the usage service under /usage, whose one GET returns a list
 * of metric values. Both flags are boxed Booleans with defaults, so local is false and
 * includeServerInfo is true unless the query string says otherwise.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("usage")
@Path("/usage")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface UsageClientResource extends AbstractClientResource {

    /**
     * @param local             only this node's metrics
     * @param includeServerInfo also the server description gauges
     */
    @GET
    List<MetricValue> getUsageMetrics(@QueryParam("local") @DefaultValue("false") Boolean local,
                                      @QueryParam("includeServerInfo") @DefaultValue("true") Boolean includeServerInfo) throws RESTError;
}
