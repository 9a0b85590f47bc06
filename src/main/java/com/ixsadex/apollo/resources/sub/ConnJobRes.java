/*
 * Converts job-status protobuf messages from the connectors jobs API into plain string-keyed maps
 * for REST output, and checks job states before a stop. Each JobStatus is printed to JSON with
 * JsonFormat and read back into a HashMap by the shared Jackson mapper. formatJobStatusMap then
 * trims counter and timer metrics and turns time strings into epoch milliseconds, and empty
 * strings and nulls are dropped. Every public conversion method funnels through
 * jobStatusToFormattedMap. The active-job checks read the "state" key of those maps and throw a
 * CONFLICT RESTError for a running job when force is off.
 */
package com.ixsadex.apollo.resources.sub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.protobuf.Descriptors;
import com.google.protobuf.util.JsonFormat;
import com.google.rpc.Status;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class ConnJobRes {
    private static final Logger logger = LogManager.getLogger(ConnJobRes.class);
    /**
     * Used both to parse protobuf JSON output and raw request bodies into HashMaps.
     */
    private final ObjectMapper mapper;

    public ConnJobRes(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Statuses keep their response order, and a conversion failure surfaces as a RuntimeException
     * instead of being skipped.
     */
    public List<Map<String, Object>> jobStatusListResponseToList(JobsApiProtos.FinishJobsRes response) {
        return response.getStatusesList().stream()
                .map(this::jobStatusToFormattedMap)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public List<Map<String, Object>> jobStatusListResponseToList(JobsApiProtos.ListJobsRes response) {
        return response.getStatusesList().stream()
                .map(this::jobStatusToFormattedMap)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Mutates the given map in place and returns it, so the caller must pass a mutable map such as
     * the HashMap built by jobStatusProtoToMap.
     */
    private Map<String, Object> formatJobStatusMap(Map<String, Object> status) {
        if (status.containsKey("counters") &&
                status.get("counters") instanceof Map &&
                !((Map) status.get("counters")).isEmpty()) {
            // Metrics are rewritten only when the value is a non-empty map, so absent or empty
            // counters pass through unchanged.
            Object parsedCounters = status.compute("counters", (k, v) -> ConnJobRes.this.parseMetricCounts((Map<String, Map<String, Object>>) v));
            status.put("counters", parsedCounters);
        }

        if (status.containsKey("timers") &&
                status.get("timers") instanceof Map &&
                !((Map) status.get("timers")).isEmpty()) {

            Object parsedTimers = status.compute("timers", (k, v) -> ConnJobRes.this.parseMetricTimers((Map<String,Map<String, Object>>) v));
            status.put("timers", parsedTimers);

        }

        // JsonFormat prints protobuf Timestamps as RFC 3339 strings, so "1970-01-01T00:00:01.500Z"
        // becomes 1500; the key is removed first and re-added only when positive, so a time at or
        // before the epoch leaves it absent.
        if (status.containsKey("timestamp")) {
            String timestamp = (String) status.remove("timestamp");
            long ts = DateTime.parse(timestamp).toInstant().getMillis();
            if (ts > 0) status.put("timestamp", ts);
        }

        if (status.containsKey("startTime")) {
            String startTime = (String) status.remove("startTime");
            long st = DateTime.parse(startTime).toInstant().getMillis();
            if (st > 0) status.put("startTime", st);
        }

        if (status.containsKey("endTime")) {
            String endTime = (String) status.remove("endTime");
            long et = DateTime.parse(endTime).toInstant().getMillis();
            if (et > 0) status.put("endTime", et);
        }

        return status;
    }

    private Long timestampProtoMapToLong(Map<String, Number> timestampMap) {
        return Instant.ofEpochSecond(timestampMap.get("seconds").longValue(),
                timestampMap.get("nanos").intValue()).toEpochMilli();
    }

    /**
     * Produces the map behind every job-status response; the result is collected into a new map.
     */
    private Map<String, Object> jobStatusProtoToMap(CommonProtos.JobStatus jobStatus) {
        try {
            // field number 4 is printed even when it holds its default value
            String json = JsonFormat
                    .printer()
                    .includingDefaultValueFields(Sets.newHashSet(jobStatus.getDescriptorForType().findFieldByNumber(4)))
                    .print(jobStatus);

            // Reads into a mutable HashMap because formatJobStatusMap removes and re-puts keys.
            Map<String, Object> map = mapper.readValue(json, mapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

            Map<String, Object> formattedMap = formatJobStatusMap(map);

            // Drops null values and empty strings; without this, Collectors.toMap would throw a
            // NullPointerException on any null value.
            return formattedMap.entrySet().stream()
                    .filter(e -> e.getValue() instanceof String
                            ? !Strings.isNullOrEmpty((String) e.getValue())
                            : e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } catch (IOException e) {
            // Malformed JSON is wrapped unchecked, so callers see a RuntimeException rather than
            // an IOException.
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> jobStatusToFormattedMap(CommonProtos.JobStatus status) {

        return jobStatusProtoToMap(status);
    }

    /**
     * Keeps only meanRate and count for each timer and skips timers whose map is empty;
     * ImmutableMap.Builder rejects nulls, so a timer missing either key throws a
     * NullPointerException.
     */
    private Map<String, Map<String, Object>> parseMetricTimers(Map<String, Map<String, Object>> v) {
        return v.entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .collect(Collectors.toMap(Map.Entry::getKey, e ->
                        new ImmutableMap.Builder()
                                .put("meanRate", e.getValue().get("meanRate"))
                                .put("count", e.getValue().get("count"))
                                .build()));
    }

    /**
     * Protobuf JSON prints int64 values as strings, so each count such as "42" is parsed to 42L; a
     * missing count makes parseLong throw NumberFormatException, and counters with empty maps are
     * skipped.
     */
    private Map<String, Map<String, Object>> parseMetricCounts(Map<String, Map<String, Object>> v) {
        return v.entrySet().stream()
                    .filter(e -> !e.getValue().isEmpty())
                    .collect(Collectors.toMap(Map.Entry::getKey, e ->
                            new ImmutableMap.Builder()
                                    .put("count", Long.parseLong((String) e.getValue().get("count")))
                                    .build()));
    }
    public Map<String, Object> convertToJobStatus(JobsApiProtos.JobStatusRes statusResponse) {
        CommonProtos.JobStatus status = statusResponse.getStatus();

        return jobStatusToFormattedMap(status);
    }

    public Map<String, Object> processStopJobResponse(JobsApiProtos.StopJobRes stopResponse) {
        return jobStatusToFormattedMap(stopResponse.getStatus());
    }

    public Map<String, Object> processStartJobResponse(JobsApiProtos.StartJobRes startResponse) {
        return jobStatusToFormattedMap(startResponse.getStatus());
    }

    /**
     * Turns google.rpc.Status errors into maps; an entry that fails to print is logged and
     * dropped, so the result can be shorter than the input.
     */
    public List<Map<String, Object>> convertToFinishJobsErrors(List<Status> responses) {
        return responses.stream()
                .map(this::convertStatusProtoToMap)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Returns null when printing or parsing fails, which the caller filters out.
     */
    private Map<String, Object> convertStatusProtoToMap(Status status) {
        try {
            String json = JsonFormat.printer().print(status);
            return mapper.readValue(json, mapper
                    .getTypeFactory()
                    .constructMapType(HashMap.class, String.class, Object.class));
        } catch (IOException e) {
            logger.warn("Problem serializing %s message", e);
        }
        return null;
    }

    /**
     * Expects a JSON object whose "state" value names a JobStateChangeAction; the value is
     * upper-cased, so matching ignores case, an unknown name makes valueOf throw
     * IllegalArgumentException, and a non-string value throws ClassCastException.
     */
    public ConnectorsClientResourceV4.JobStateChangeAction parseJobStateChange(String stateData) throws RESTError {
        try {
            Map<String, Object> map = mapper.readValue(stateData, mapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

            // A body without "state" is rejected with 400 Bad Request before any enum lookup.
            if (!map.containsKey("state")) {
                throw RESTError.create(Response.Status.BAD_REQUEST.getStatusCode(),
                        "Invalid state change",
                        "Job state change is missing the 'state' key",
                        "",
                        null);
            }
            return ConnectorsClientResourceV4.JobStateChangeAction.valueOf(((String) map.get("state")).toUpperCase());

        } catch (IOException e) {
            // Unparseable JSON is reported with the raw input embedded in the message.
            throw new RuntimeException(String.format("Problem deserializing job state change: %s", stateData), e);
        }
    }

    /**
     * Returns true when the job is active and force is set, meaning the caller should stop it, and
     * false for a terminal job; an active job without force gives 409 Conflict naming dsId.
     */
    public boolean stopJobIfActive(Map<String, Object> jobStatus, String dsId, boolean force) throws RESTError {
        boolean isJobActive = isJobActive(jobStatus);
        if (isJobActive && force) {
            return true;
        } else if (isJobActive && !force) {
            String errorMessage = String.format("Job '%s' is still running, stop it first or use the 'force' parameter.", dsId);
            throw new RESTError(Response.Status.CONFLICT, Errors.General, errorMessage);
        }
        return false;
    }

    /**
     * Checks every job before failing, so a single 409 lists the configId of each active job; with
     * force set it never throws and returns true if any job is active.
     */
    public boolean stopVariousJobsIfActive(List<Map<String, Object>> jobsStatus, boolean force) throws RESTError {
        boolean stopsJobIfActive = false;

        List<String> runningJobs = new ArrayList<>();

        for (Map<String, Object> jobStatus : jobsStatus) {
            String configId = (String) jobStatus.get("configId");
            try {
                // The OR-assignment keeps true once any job is found active and forced.
                stopsJobIfActive |= stopJobIfActive(jobStatus, configId, force);
            } catch (RESTError error){
                runningJobs.add(configId);
            }
        }
        if (!runningJobs.isEmpty()) {
            String errorMessage = String.format("Some jobs '%s' are still running, stop first or use the 'force' parameter.", runningJobs);
            throw new RESTError(Response.Status.CONFLICT, Errors.General, errorMessage);
        }
        return stopsJobIfActive;
    }

    /**
     * The "state" string must match a ConnectorJobStatus.State constant exactly; a missing state
     * makes valueOf throw NullPointerException, and any non-terminal state counts as active.
     */
    private boolean isJobActive(Map<String, Object> jobStatus) {
        return !ConnectorJobStatus.State.valueOf((String) jobStatus.get("state")).isTerminal();
    }



}
