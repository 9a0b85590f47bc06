/*
 * Converts a ConnectorJobStatus into a protobuf JobStatus builder for the jobs API. Required
 * fields and the counter and timer metrics are always copied, while optional fields are set only
 * when they carry a value. The builder is returned unbuilt so callers can still change it.
 */
package com.ixsadex.fusion.service.connectors.job.helpers;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.metrics.MetricsProtos;
import com.ixsadex.fusion.service.client.connectors.ErrorConverter;
import com.ixsadex.fusion.service.client.connectors.TimeConverter;

import java.util.Map;
import java.util.stream.Collectors;

public class JobStatusHelpers {

  /**
   * Copies only the count of each counter into a proto counter metric under the same name.
   */
  private static Map<String, MetricsProtos.ProtoCounterMetric> getJobCounters(ConnectorJobStatus jobStatus) {
    return jobStatus.getCounters()
        .entrySet()
        .stream()
        .map(e ->
            Maps.immutableEntry(
                e.getKey(),
                MetricsProtos.ProtoCounterMetric.newBuilder()
                    .setCount(e.getValue().getCount())
                    .build())
        )
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Copies the count and mean rate of each timer under the same name; no other timer statistics
   * are carried over.
   */
  private static Map<String, MetricsProtos.ProtoTimerMetric> getJobTimers(ConnectorJobStatus jobStatus) {
    return jobStatus.getTimers()
        .entrySet()
        .stream()
        .map(e ->
            Maps.immutableEntry(
                e.getKey(),
                MetricsProtos.ProtoTimerMetric.newBuilder()
                    .setCount(e.getValue().getCount())
                    .setMeanRate(e.getValue().getMeanRate())
                    .build())
        )
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public static CommonProtos.JobStatus.Builder createJobStatusFromJob(ConnectorJobStatus jobStatus) {
    // The job state is mapped by enum name, so CommonProtos.JobState.valueOf throws
    // IllegalArgumentException if no constant of the same name exists.
    CommonProtos.JobStatus.Builder statusBuilder = CommonProtos.JobStatus
        .newBuilder()
        .setTimestamp(TimeConverter.toTimestamp(jobStatus.getTimestamp()))
        .setConnectorType(jobStatus.getConnectorType())
        .setConfigId(jobStatus.getConfigId())
        .setId(jobStatus.getId())
        .setState(CommonProtos.JobState.valueOf(jobStatus.getState().name()))
        .putAllTimers(getJobTimers(jobStatus))
        .putAllCounters(getJobCounters(jobStatus))
        ;
    // Protobuf string setters reject null, so block ids are set only when non-empty and otherwise
    // keep the proto default.
    if (!Strings.isNullOrEmpty(jobStatus.getPreviousBlockId())) {
      statusBuilder = statusBuilder.setPreviousBlockId(jobStatus.getPreviousBlockId());
    }

    if (!Strings.isNullOrEmpty(jobStatus.getCurrentBlockId())) {
      statusBuilder = statusBuilder.setCurrentBlockId(jobStatus.getCurrentBlockId());
    }

    // A time of 0 means not set, so start and end times are left absent rather than converted to
    // the epoch.
    if (jobStatus.getStartTime() != 0L) {
      statusBuilder = statusBuilder.setStartTime(TimeConverter.toTimestamp(jobStatus.getStartTime()));
    }

    if (jobStatus.getEndTime() != 0L) {
      statusBuilder = statusBuilder.setEndTime(TimeConverter.toTimestamp(jobStatus.getEndTime()));
    }

    if (jobStatus.getFailureCause() != null) {
      // Throwables.getRootCause follows the cause chain to its end, so a wrapper around an
      // IOException with message timeout reports just timeout.
      Throwable fc = Throwables.getRootCause(jobStatus.getFailureCause());
      // only the root cause message is reported, without its class
      if (!Strings.isNullOrEmpty(fc.getMessage())) {
        statusBuilder.setErrorMessage(fc.getMessage());
      }
    }

    // Each validation error is converted with ErrorConverter and appended to the builder.
    if (jobStatus.getValidationErrors() != null) {
      statusBuilder.addAllValidationErrors(
          jobStatus.getValidationErrors()
              .stream()
              .map(ErrorConverter::fromValidationError)
              .collect(Collectors.toList()));
    }

    return statusBuilder;
  }
}
