/*
 * Builds JobStatus protobuf builders from two sources: a live ConnectorJobStatus, or a job-history
 * record fetched through JobHistoryClient. For history, createJobStatusFromHistory picks the event
 * with the largest details.startTime and hands it to historyItemToJobStatus. That method reads
 * state, counters, timers, ids and times out of the untyped map. For live jobs, getJobCounters and
 * getJobTimers turn the metric maps into protobuf metrics, expecting CounterMetric and TimerMetric
 * values respectively.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints.helpers;

import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobStatus;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.service.client.connectors.TimeConverter;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

public class JobStatusHelpers {

    /**
     * Each counter value is cast to Metrics.CounterMetric, so any other metric type in the
     * counters map raises ClassCastException.
     */
    public static Map<String, ConnApiProto.ProtoCounterMetric> getJobCounters(ConnectorJobStatus jobStatus) {
        return jobStatus.getCounters().entrySet().stream()
                .map(e -> Maps.immutableEntry(e.getKey(), ConnApiProto.ProtoCounterMetric.newBuilder()
                        .setCount(((Metrics.CounterMetric) e.getValue()).getCount()).build()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Only the count and the mean rate of each timer are carried over.
     */
    public static Map<String, ConnApiProto.ProtoTimerMetric> getJobTimers(ConnectorJobStatus jobStatus) {
        return jobStatus.getTimers().entrySet().stream()
                .map(e -> Maps.immutableEntry(e.getKey(), ConnApiProto.ProtoTimerMetric.newBuilder()
                        .setCount(((Metrics.TimerMetric) e.getValue()).getCount())
                        .setMeanRate(((Metrics.TimerMetric) e.getValue()).getMeanRate()).build()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @SuppressWarnings("unchecked")
    public static ConnApiProto.JobStatus.Builder createJobStatusFromHistory(JobHistoryClient historyClient,
            String jobId, String connectorType) throws Exception {
        Map<String, Object> jobHistory = historyClient.get(jobId, false);
        // An empty history yields null rather than a builder, so callers must check for it.
        if (jobHistory.isEmpty()) {
            return null;
        }

        // pick the latest entry for this job
        ArrayList history = (ArrayList) jobHistory.get("events");
        // Starts from the first event, so the events list must be present and non-empty. Ties on
        // startTime keep the earlier entry: start times 100, 300 and 200 select the second event.
        Map<String, Object> jobRecord = (Map<String, Object>) history.get(0);

        for (int i = 1; i < history.size(); ++i) {
            Map<String, Object> record = (Map<String, Object>) history.get(i);
            if ((long) ((Map) record.get("details")).get("startTime") > (long) ((Map) jobRecord.get("details"))
                    .get("startTime"))
                jobRecord = record;
        }

        return historyItemToJobStatus(jobRecord, connectorType);
    }

    @SuppressWarnings("unchecked")
    public static ConnApiProto.JobStatus.Builder historyItemToJobStatus(Map<String, Object> jobRecord,
            String connectorType) throws ParseException {

        ConnApiProto.JobStatus.Builder jobStatus = ConnApiProto.JobStatus.newBuilder();

        // fill fields we know about
        jobStatus.setConnectorType(connectorType);
        Map<String, Object> details = (Map<String, Object>) jobRecord.get("details");

        String crawlState = (String) details.get("state");
        // The state string must match a JobState constant name exactly, otherwise valueOf throws
        // IllegalArgumentException.
        ConnectorCommonProto.JobState state = ConnectorCommonProto.JobState.valueOf(crawlState);

        Map<String, Map<String, Object>> historyCounters = (Map<String, Map<String, Object>>) details.get("counters");

        // Going through toString lets Integer, Long or numeric-string counts all parse. Counters
        // are expected to be present, while timers may be absent.
        Map<String, ConnApiProto.ProtoCounterMetric> counters = historyCounters.entrySet().stream()
                .map(e -> Maps.immutableEntry(e.getKey(), ConnApiProto.ProtoCounterMetric.newBuilder()
                        .setCount(Long.valueOf(e.getValue().get("count").toString())).build()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        jobStatus = jobStatus.putAllCounters(counters);

        Map<String, Map<String, Object>> historyTimers = (Map<String, Map<String, Object>>) details.get("timers");

        if (historyTimers != null) {
            // Timer entries whose value is not a map are skipped. meanRate must be stored as a
            // Double and count as an Integer for the casts to succeed.
            Map<String, ConnApiProto.ProtoTimerMetric> timers = historyTimers.entrySet().stream()
                    .filter(e -> e.getValue() instanceof Map)
                    .map(e -> Maps.immutableEntry(e.getKey(), ConnApiProto.ProtoTimerMetric.newBuilder()
                            .setMeanRate((Double) e.getValue().get("meanRate"))
                            .setCount((Integer) e.getValue().get("count")).build()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

            jobStatus = jobStatus.putAllTimers(timers);
        }

        jobStatus =
                jobStatus.setConfigId((String) details.get("configId")).setJobId((String) details.get("id")).setState(
                        state);

        // Start and end times are optional. When present they pass through TimeConverter and are
        // stored as epoch milliseconds.
        if (details.containsKey("startTime")) {
            jobStatus = jobStatus.setStartTimeMs(TimeConverter.convert((long) details.get("startTime")).getTime());
        }
        if (details.containsKey("endTime")) {
            jobStatus = jobStatus.setFinishTimeMs(TimeConverter.convert((long) details.get("endTime")).getTime());
        }

        return jobStatus;
    }

    /**
     * Maps a live job onto the same builder fields that historyItemToJobStatus fills, translating
     * the state by its enum constant name.
     */
    public static ConnApiProto.JobStatus.Builder createJobStatusFromJob(ConnectorJobStatus jobStatus,
            String connectorType) {
        ConnApiProto.JobStatus.Builder statusBuilder = ConnApiProto.JobStatus.newBuilder()
                .setConnectorType(connectorType).setStartTimeMs(jobStatus.getStartTime())
                .setFinishTimeMs(jobStatus.getEndTime()).setConfigId(jobStatus.getConfigId())
                .setJobId(jobStatus.getId())
                .setState(ConnectorCommonProto.JobState.valueOf(jobStatus.getState().name()))
                .putAllTimers(getJobTimers(jobStatus)).putAllCounters(getJobCounters(jobStatus));
        if (jobStatus.getFailureCause() != null) {
            String message = jobStatus.getFailureCause().getMessage();
            // Falls back to the cause's toString when it has no message, so the exception field is
            // never set to null.
            statusBuilder.setException(message != null ? message : jobStatus.getFailureCause().toString());
        }

        return statusBuilder;
    }
}
