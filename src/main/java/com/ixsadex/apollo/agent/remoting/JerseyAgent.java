/*
 * Declares the JSON REST contract that the agent server implements and the client calls. A POST to
 * the root launches services, and a DELETE or GET on one service name stops that service or
 * reports its status.
 */
package com.ixsadex.apollo.agent.remoting;

import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

@Path(JerseyAgent.PATH)
@Produces("application/json")
@Consumes("application/json")
public interface JerseyAgent
{

  public static final String PATH = "/services";

  @POST
  @Path("/")
  public LaunchResponse launch(LaunchRequest request);

  @DELETE
  @Path("/{serviceName}")
  public StopResponse stop(@PathParam("serviceName") String serviceName);

  @GET
  @Path("/{serviceName}")
  public StatusResponse status(@PathParam("serviceName") String serviceName);

}
