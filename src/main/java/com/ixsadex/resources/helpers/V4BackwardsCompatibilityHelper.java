/*
 * Converts payloads between the datasource shape and the V4 connector configuration shape. It
 * renames the pipeline and collection keys, builds a datasource-style JSON schema from a V4 info
 * response, and rewrites V4 job status maps into the V3 form. All methods are static, and most
 * change the maps they are given in place rather than copying them. Counter keys are filtered and
 * renamed through propertiesMapping and the pipeline prefixes.
 */
package com.ixsadex.resources.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.resources.helpers.responses.ConnectorInfoResponse;

import java.io.IOException;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class aims to help to support backwards compatibility
 * when delegating some requests to the V4 Connector service.
 */
public class V4BackwardsCompatibilityHelper {

  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Known V4 counter names mapped to their V3 names; only these keys and pipeline counters survive
   * the counter rewrite in V4JobStatusToV3JobStatus.
   */
  private static Map<String, String> propertiesMapping = Collections.unmodifiableMap(Stream.of(
      new AbstractMap.SimpleEntry<>("store.deleted", "deleted"),
      new AbstractMap.SimpleEntry<>("fetch.plugin-response.error", "failed"),
      new AbstractMap.SimpleEntry<>("fetch.plugin-response.fetchres", "input"),
      new AbstractMap.SimpleEntry<>("store.new", "new"),
      new AbstractMap.SimpleEntry<>("store.emit", "output"),
      new AbstractMap.SimpleEntry<>("fetch.plugin-response.skip", "skipped")
  ).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())));
  public static final String pipelineOtherPrefix = "pipeline.other.";
  /**
   * Removed from pipeline counter names, so "pipeline.stages.stage.parse" becomes
   * "pipeline.stage.parse". replaceAll treats it as a regular expression, so its dot matches any
   * character.
   */
  public static final String pipelineStagesPrefix = "stages.";
  public static final String pipelineStagePrefix = "pipeline.stages.stage.";


  /**
   * Converts from a "Datasource" POST/PUT request to "Connector Config" POST/PUT request
   */
  public static String datasourceRequestToConfigRequest(String requestBody) throws IOException {
    // Parses the body into a mutable HashMap so that keys can be renamed in place.
    Map<String, Object> connectorConfig = objectMapper.readValue(requestBody, objectMapper.getTypeFactory()
        .constructMapType(HashMap.class, String.class, Object.class));

    // A body without a pipeline value is returned unchanged and unconverted.
    if (connectorConfig.get("pipeline") == null) {
      return requestBody;
    }
    connectorConfig.put("pipelineId", connectorConfig.remove("pipeline"));
    // Removing and re-putting timeoutProperties keeps its value; if the key was absent, it is
    // added with null.
    connectorConfig.put("timeoutProperties", connectorConfig.remove("timeoutProperties"));
    Map<String, Object> props = (Map<String, Object>)connectorConfig.get("properties");

    // collection moves from the nested properties map to a top-level collectionId, so properties
    // must be present here.
    connectorConfig.put("collectionId", props.remove("collection"));
    return objectMapper.writeValueAsString(connectorConfig);
  }

  /**
   * Reverses the request conversion on the given map in place. pipelineId becomes pipeline,
   * collectionId moves into properties as collection, and connector copies type. Returns the same
   * map instance.
   */
  public static Map<String, Object> v4ConnectorConfigToDataSource(Map<String, Object> configuration) throws IOException {
    Map<String, Object> properties = (Map<String, Object>) configuration.get("properties");

    configuration.put("pipeline", configuration.remove("pipelineId"));
    properties.put("collection", configuration.remove("collectionId"));
    configuration.put("connector", configuration.get("type"));

    return configuration;
  }

  /**
   * Adds two hidden, read-only properties that carry the description and category as defaults. It
   * then wraps the renamed, ordered properties in a schema map with type object and
   * categoryPriority 1.
   */
  public static Map<String, Object> v4InfoResponseToDataSourceSchema(ConnectorInfoResponse infoResponse)  {
    Map<String, Object> properties = infoResponse.getSchema().getProperties();

    properties.put("type_description", ImmutableMap.builder()
        .put("type", "string")
        .put("title", "Type Description")
        .put("default", infoResponse.getSchema().getDescription())
        .put("hints", Arrays.asList("hidden", "readonly"))
        .put("order", 0)
        .build());

    properties.put("category", ImmutableMap.builder()
                                      .put("type", "string")
        .put("title", "Category")
        .put("default", infoResponse.getSchema().getCategory())
        .put("hints", Arrays.asList("hidden", "readonly"))
        .put("order", 0)
                                      .build());

    return ImmutableMap.builder()
        .put("type", "object")
        .put("title", infoResponse.getSchema().getTitle())
        .put("description", infoResponse.getSchema().getDescription())
        .put("required", updateRequiredFields(infoResponse.getSchema().getRequired()))
        .put("properties", orderProperties(updateProperties(properties)))
        .put("category", infoResponse.getSchema().getCategory())
        .put("categoryPriority", 1)
        .build();
  }

  /**
   * Sorts entries by each property map's order value, treating a null property as 0, and collects
   * them into a LinkedHashMap so the sorted order is kept. ObjectUtils.compare places a missing
   * order before any number. Every non-null value must be a Map whose order, if present, is an
   * Integer.
   */
  private static Map<String, Object> orderProperties(Map<String, Object> properties) {
    return properties.entrySet().stream()
        .sorted(Map.Entry.comparingByValue(
            (o1, o2) -> ObjectUtils.compare(
                o1 == null ? new Integer(0) : (Integer) ((Map) o1).get("order"),
                o2 == null ? new Integer(0) : (Integer) ((Map) o2).get("order"))))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
  }

  /**
   * Works on a copy, so the input map is untouched. The renamed keys are put even when the V4 keys
   * are absent, giving null values that orderProperties sorts as order 0.
   */
  private static Map<String, Object> updateProperties(Map<String, Object> properties) {
    Map<String,Object> v3Properties = new HashMap<>(properties);
    v3Properties.put("pipeline", v3Properties.remove("pipelineId"));
    v3Properties.put("collection", v3Properties.remove("collectionId"));

    Map<String,Object> connector = ImmutableMap.builder()
        .put("title", "Connector Type")
        .put("description", "Connector type.")
        .put("minLength", 1)
        .put("type", "string")
        .put("hints", ImmutableList.builder().add("hidden").build())
        .build();

    v3Properties.put("connector", connector);

    return v3Properties;
  }

  /**
   * Copies the list, drops pipelineId and appends pipeline; pipeline is added even if pipelineId
   * was not listed.
   */
  private static List<String> updateRequiredFields(List<String> required) {
    List<String> v3Required = new ArrayList<>(required);
    v3Required.remove("pipelineId");
    v3Required.add("pipeline");

    return v3Required;
  }

  /**
   * Parses a decimal string of epoch milliseconds, so "1500" gives a Date 1.5 seconds after the
   * epoch; a non-numeric string throws NumberFormatException.
   */
  public static Date timestampToDate(String timestamp) {
    return Date.from(Instant.ofEpochMilli(Long.parseLong(timestamp)));
  }

  /**
   * Rewrites a V4 status map in place. configId replaces id and is also copied to dataSourceId,
   * and the failure and time keys get their V3 names. FAILED becomes EXCEPTION, and any other
   * state must be a JobStatus.State constant name.
   */
  public static Map<String, Object> V4JobStatusToV3JobStatus(Map<String, Object> status) {
    status.remove("id");
    String id = (String)status.remove("configId");
    status.put("id", id);
    status.put("dataSourceId", id);
    if (status.containsKey("failureCause")) {
      status.put("exception", status.remove("failureCause"));
    }
    if (status.containsKey("startTimeMs")) {
      status.put("startTime", status.remove("startTimeMs"));
    }
    if (status.containsKey("finishTimeMs")) {
      status.put("endTime", status.remove("finishTimeMs"));
    }

    // state must be present; valueOf throws IllegalArgumentException for any name that is not in
    // JobStatus.State.
    String state = status.remove("state").toString();
    if (state.equals("FAILED")) {
      status.put("state", JobStatus.State.EXCEPTION);
    } else {
      status.put("state", JobStatus.State.valueOf(state));
    }

    if (status.containsKey("counters")) {// keep only known counters, renamed to their V3 names, with their counts
      // Each kept counter value is reduced to its count entry, so {"store.new": {"count": 5}}
      // becomes {"new": 5}. A non-map counters value is returned as is. Collectors.toMap throws if
      // two kept names map to the same new name.
      Map<String, Map<String, Object>> newCounters = (Map<String, Map<String, Object>>) status.compute("counters", (k,v) -> {
        if(v instanceof Map == false) {
          return v;
        }
        return ((Map<String, Map<String, Object>>)v).entrySet().stream().filter(entry -> {
          return isValid(entry.getKey());
        }).collect( Collectors.toMap((e) -> {
          String counterName = e.getKey();
          if (isPipelineCounterName(counterName)) {
            return counterName.replaceAll(pipelineStagesPrefix,"");
          }
          return propertiesMapping.get(counterName);
        }, e -> e.getValue().get("count")));
      });
      status.put("counters", newCounters);
    }
    return status;
  }

  /**
   * True only when the state is FINISHED or STOPPED, in any letter case; state must be a non-null
   * String.
   */
  public static boolean v4JobStopResponseToV3JobStopResponse(Map<String, Object> status) {
    String currentStatus = (String) status.get("state");
    return currentStatus.equalsIgnoreCase("FINISHED") || currentStatus.equalsIgnoreCase("STOPPED");
  }

  private static boolean isValid(String counterName) {
    if (isPipelineCounterName(counterName)) {
      return true;
    }
    return propertiesMapping.containsKey(counterName);
  }

  /**
   * Matches by prefix: pipeline.other with no trailing dot required, or pipeline.stages.stage.
   * These counters are kept without consulting propertiesMapping.
   */
  private static boolean isPipelineCounterName(String counterName) {
    return counterName.startsWith("pipeline.other") || counterName.startsWith(pipelineStagePrefix);
  }
}
