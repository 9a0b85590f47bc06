/*
 * Serves the /scheduler REST endpoints for creating, reading, updating and deleting schedules and
 * for listing and stopping running jobs, handing each request to the SchedulerComponent. Every
 * write endpoint and every jobs endpoint is marked @Stateful(redirectAll = true) and checks
 * leadership first; on a non-leader instance it does nothing and returns an empty map, an empty
 * list or void. getSchedule and getSchedules skip the leadership check, so any instance answers
 * them. Failures become a RESTError: 400 for schedule operations, 500 with the Quartz code for job
 * operations, and 404 or 409 for existence checks.
 */
package com.ixsadex.apollo.resources;

import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.scheduler.SchedulerComponent;
import com.ixsadex.apollo.service.scheduler.SchedulerErrors;
import com.ixsadex.apollo.service.scheduler.SchedulerLeaderSelectorListener;
import com.ixsadex.apollo.service.scheduler.SchedulerService;
import com.ixsadex.apollo.service.stateful.StatefulResource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ExtendedUriInfo;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("scheduler")
@Path("/scheduler")
public class SchedulerResource extends AbstractResource implements SchedulerClientResource, StatefulResource {

	private static final Logger LOG = LoggerFactory.getLogger(SchedulerResource.class);

	/**
	 * Every endpoint goes through this component for existence checks, storage, deletion and job
	 * control.
	 */
	private final SchedulerComponent scheduler;

	/**
	 * isLeader asks this listener on every call, so a change in leadership takes effect on the
	 * next request without restarting the resource.
	 */
	private final SchedulerLeaderSelectorListener listener;

	/**
	 * Used only to answer hasStarted.
	 */
	private final SchedulerService service;

	@Context
	private ExtendedUriInfo uriInfo;

	@Override
	public ExtendedUriInfo getUriInfo() {
		return uriInfo;
	}

	@Context
	private ServletContext servletContext;

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * A Provider is injected rather than the request itself, so each call to getRequest resolves
	 * the request in progress at that moment.
	 */
	@Context
	private Provider<ContainerRequestContext> containerRequest;

	@Override
	public ContainerRequestContext getRequest() {
		return containerRequest.get();
	}

	@Context
	private Provider<HttpServletResponse> containerResponse;

	@Override
	public HttpServletResponse getResponse() {
		return containerResponse.get();
	}

	/**
	 * Guice supplies all four collaborators; the service factory goes only to the superclass.
	 */
	@Inject
	public SchedulerResource(SchedulerComponent scheduler, SchedulerLeaderSelectorListener listener, ServiceInstanceFactory serviceFactory, SchedulerService service) throws Exception {
		super(serviceFactory);

		this.scheduler = scheduler;
		this.listener = listener;
		this.service = service;
	}

	@Override
	protected boolean hasStarted() {
		return service.hasStarted();
	}

	/**
	 * Package-private, and read afresh on each request by the handlers and by
	 * addAdditionalProperties.
	 */
	boolean isLeader() {
		return listener.isLeader();
	}

	@Override
	protected Map<String, Object> addAdditionalProperties() {
		// Adds a single "leader" entry holding this instance's current leadership flag, for
		// example {"leader": false} on a follower.
		return Collections.singletonMap("leader", isLeader());
	}

	@POST
	@Path("schedules")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public Map<String, Object> addSchedule(Schedule schedule) throws RESTError {
		// A follower stores nothing and answers with an empty map.
		if (!isLeader()) {
			return Collections.emptyMap();
		}

		// putSchedule is also the call that updateSchedule uses, so this check is what keeps an
		// add from overwriting an existing id; a duplicate id gives 409.
		if (scheduler.scheduleExists(schedule.id)) {
			throw new RESTError(Response.Status.CONFLICT, SchedulerErrors.ScheduleAdd, "schedule already exists, id " + schedule.id);
		}

		try {
			Map<String, Object> resp = scheduler.putSchedule(schedule);
			return resp;
		} catch (Exception e) {
			// Any exception from putSchedule, such as a schedule the component rejects, is
			// reported as 400 with the add error code.
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleAdd, e);
		}
	}

	@PUT
	@Path("schedules/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public void updateSchedule(
		@PathParam("id") String id,
		Schedule schedule
	) throws RESTError {
		if (!isLeader()) {
			return;
		}

		// allow ID from URI to override ID in JSON request body
		if (id == null) {
			// If neither the path nor the body supplies an id, the request is rejected with 400.
			if (schedule.id == null) {
				throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleUpdate, "missing 'id'");
			} else {
				id = schedule.id;
			}
		}

		// ensure ID is correct
		schedule.id = id;

		// Without this check, putSchedule would create a new schedule under an unknown id instead
		// of updating one, so a missing id gives 404.
		if (!scheduler.scheduleExists(id)) {
			throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleUpdate, "nonexistent schedule id " + id);
		}

		try {
			scheduler.putSchedule(schedule);
		} catch (Exception e) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleUpdate, e);
		}
	}

	@DELETE
	@Path("schedules/{id}")
	@Stateful(redirectAll = true)
	public void deleteSchedule(@PathParam("id") String id) throws RESTError {
		if (!isLeader()) {
			return;
		}

		// A null id is rejected with 400 before any lookup; an unknown id then gives 404.
		if (id == null) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, "missing 'id'");
		}

		if (!scheduler.scheduleExists(id)) {
			throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleDelete, "nonexistent schedule id " + id);
		}

		try {
			scheduler.deleteSchedule(id);
		} catch (Exception e) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, e);
		}
	}

	@GET
	@Path("schedules/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Schedule getSchedule(@PathParam("id") String id) throws RESTError {
		// There is no leadership check and no @Stateful here, so the caller gets whatever schedule
		// state this instance's component holds.
		if (id == null) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, "missing 'id'");
		}

		if (!scheduler.scheduleExists(id)) {
			throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleGet, "nonexistent schedule id " + id);
		}

		try {
			return scheduler.getSchedule(id);
		} catch (Exception e) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, e);
		}
	}

	@DELETE
	@Path("schedules")
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public List<String> deleteSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError {
		if (!isLeader()) {
			return Collections.emptyList();
		}

		try {
			// The creatorType and creatorId query parameters are passed through unchanged, even
			// when they are null, and the component's list of strings is returned as is.
			return scheduler.deleteSchedules(creatorType, creatorId);
		} catch (Exception e) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleDelete, e);
		}
	}

	@GET
	@Path("schedules")
	@Produces(MediaType.APPLICATION_JSON)
	public List<Schedule> getSchedules(
		@QueryParam("creatorType") String creatorType,
		@QueryParam("creatorId") String creatorId
	) throws RESTError {
		try {
			// Like getSchedule, this listing has no leadership check, and any failure is reported
			// as 400.
			return scheduler.getSchedules(creatorType, creatorId);
		} catch (Exception e) {
			throw new RESTError(Response.Status.BAD_REQUEST, SchedulerErrors.ScheduleGet, e);
		}
	}

	@GET
	@Path("jobs")
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public List<Map<String, Object>> getRunningJobs() throws RESTError {
		if (!isLeader()) {
			return Collections.emptyList();
		}

		try {
			// Job failures are reported as 500 with the Quartz code, unlike the schedule
			// endpoints, which answer 400.
			return scheduler.getSchedulerJobs();
		} catch (Exception e) {
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
		}
	}

	@DELETE
	@Path("jobs")
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public List<String> stopRunningJobs() throws RESTError {
		if (!isLeader()) {
			return Collections.emptyList();
		}

		try {
			// Only SchedulerException is caught here; any other runtime exception is not wrapped
			// in a RESTError.
			return scheduler.stopAllJobs();
		} catch (SchedulerException e) {
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
		}
	}

	@GET
	@Path("jobs/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@Stateful(redirectAll = true)
	public Map<String, Object> getRunningJob(@PathParam("id") String id) throws RESTError {
		if (!isLeader()) {
			return Collections.emptyMap();
		}

		try {
			Map<String, Object> map = scheduler.getSchedulerJob(id);
			// A null result means the component has no job with that id, and the request gets 404.
			// The catch below rethrows this error unchanged.
			if (map == null) {
				throw new RESTError(Response.Status.NOT_FOUND, SchedulerErrors.ScheduleGet, "nonexistent scheduler job id " + id);
			}
			return map;
		} catch (RESTError e) {
			// keep the NOT_FOUND status instead of wrapping it as a server error
			throw e;
		} catch (Exception e) {
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
		}
	}

	@DELETE
	@Path("jobs/{id}")
	@Stateful(redirectAll = true)
	public void stopRunningJob(@PathParam("id") String id) throws RESTError {
		if (!isLeader()) {
			return;
		}

		try {
			// No lookup comes before the stop, so what happens with an unknown id depends on
			// stopSchedulerJob; only an exception turns into a 500.
			scheduler.stopSchedulerJob(id);
		} catch (Exception e) {
			throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SchedulerErrors.Quartz, e);
		}
	}
}
