/*
 * Converts a connector job status map into the apollo JobStatus model. configId names the data
 * source resource, state maps to a JobState, and a Throwable under failureCause becomes a
 * JobExecutionError. Every non-empty entry is also passed as extra data, and the update time is
 * the moment of conversion.
 */
package com.ixsadex.connectors.models;

import com.google.common.base.Strings;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.names.FusionResource;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class V4JobStatusHelpers {
	private static final Logger logger = LoggerFactory.getLogger(V4JobStatusHelpers.class);

	/**
	 * Drops null values and empty strings, which also keeps Collectors.toMap from throwing on
	 * nulls; keys used for the main fields stay in.
	 */
	private static Map<String, Object> extractFusionJobStatusExtraData(Map<String, Object> data) {
		return data.entrySet().stream()
		           .filter(e -> (e.getValue() instanceof String) ? !Strings.isNullOrEmpty((String) e.getValue()) : e.getValue() != null)
		           .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * startTime is cast to Long, so it must be stored as a Long or be null.
	 */
	public static com.ixsadex.apollo.jobs.JobStatus toFusionJobStatus(Map<String, Object> status) {
		FusionResource connectorJobResource = FusionResource.datasource((String) status.get("configId"));
		return new com.ixsadex.apollo.jobs.JobStatus(connectorJobResource,
			(String) status.get("id"),
			(Long) status.get("startTime"),
			toFusionJobState((String) status.get("state")),
			Instant.now().toEpochMilli(),
			extractError(connectorJobResource, (String) status.get("id"), status),
			extractFusionJobStatusExtraData(status));
	}

	/**
	 * The fallback uses the throwable's message, or its toString when that is null or empty, with
	 * status 500 and the general error code.
	 */
	private static JobExecutionError extractError(FusionResource connectorJobResource, String jobRunId, Map<String, Object> status) {
		if (status.get("failureCause") != null && status.get("failureCause") instanceof Throwable) {
			Throwable t = (Throwable) status.get("failureCause");
			String errorMessage = Optional.ofNullable(Strings.emptyToNull(t.getMessage())).orElse(t.toString());
			return JobExecutionError.extractJobExecutionError(connectorJobResource, jobRunId, t)
				.orElse(new JobExecutionError(connectorJobResource, jobRunId, Response.Status.INTERNAL_SERVER_ERROR, Errors.General, errorMessage));
		} else {
			return null;
		}
	}

	/**
	 * Any unlisted name, such as EXCEPTION, UNKNOWN or a pause state, throws, and a null state
	 * fails the switch with NullPointerException.
	 */
	private static JobState toFusionJobState(String state) {
		switch (state) {
			case "IDLE":
				return JobState.READY;
			case "FINISHED":
				return JobState.SUCCESS;
			case "FAILED":
				return JobState.FAILED;
			case "STOPPED":
			case "ABORTED":
				return JobState.ABORTED;
			case "STARTING":
			case "FAILING":
			case "RUNNING":
			case "ABORTING":
			case "STOPPING":
			case "FINISHING":
				return JobState.RUNNING;
			default:
				throw new RuntimeException("Unexpected ConnectorJobStatus.State: "+ state);
		}
	}
}
