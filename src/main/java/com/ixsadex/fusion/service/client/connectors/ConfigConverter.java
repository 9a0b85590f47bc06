package com.ixsadex.fusion.service.client.connectors;

import static com.google.common.base.Preconditions.checkArgument;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.DefaultFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.DefaultPostFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.DefaultPreFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.DefaultStartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.DefaultStopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.FetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.PostFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.PreFetchContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StartContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext.StopContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.FetcherType;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamChunk;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStart;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStop;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.parsing.ParserConfigContainer;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.proto.object.ObjectProtos;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to convert to/from {@link ConnectorConfig}. If possible, avoid needless conversion and pass
 * {@link CommonProtos.ConnectorConfig} directly to/from plugin endpoints.
 */
public class ConfigConverter {

  /**
   * Map keys under which the two ObjectValue sub-messages of a connector config appear; both
   * conversion directions handle these keys through ObjectProtosConverter or convert rather than
   * through the plain JSON path used for every other field.
   */
  private static final String PROPERTIES = "properties";
  private static final String CORE_PROPERTIES = "coreProperties";

  /**
   * One mapper for the whole class, used both to read printed proto JSON into maps and to write
   * config maps back out as JSON before they are merged into a builder.
   */
  private static final ObjectMapper objectMapper;

  private static final Logger logger = LoggerFactory.getLogger(ConfigConverter.class);

  static {
    objectMapper = new ObjectMapper();
  }

  /**
   * Unmarshal json string to grpc Protobuff
   */
  public static CommonProtos.ConnectorConfig stringToProtoConfig(String json) throws IOException {
    // Jackson reads the JSON into a String-keyed map whose nested objects are themselves maps,
    // which is the shape mapToConnectorConfigProto expects for properties and coreProperties;
    // malformed JSON surfaces as the declared IOException.
    Map<String, Object> data = objectMapper.readValue(json, objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));
    return mapToConnectorConfigProto(data);
  }

  /**
   * Create a protos from a map of values like 'session.token' = 123425;
   */
  public static ObjectProtos.ObjectValue convert(Map<String, Object> fields) {
    // Null or empty input yields an empty ObjectValue, so callers can pass a missing map and still
    // get a settable message; for example {"a": 1, "b": null} produces an ObjectValue holding only
    // "a".
    ObjectProtos.ObjectValue.Builder sb = ObjectProtos.ObjectValue.newBuilder();
    if (fields != null && !fields.isEmpty()) {
      fields.forEach((k, v) -> {
        // Null entries are dropped without a log line, whereas a non-null value that
        // ObjectProtosConverter cannot turn into a value is dropped with a warning naming the key.
        if (v != null) {
          Object toValue = ObjectProtosConverter.toValue(v);
          if (toValue != null) {
            sb.putFields(k, ObjectProtosConverter.toValue(v));
          } else {
            logger.warn("Null value from field '{}'", k);
          }
        }
      });
    }
    return sb.build();
  }

  /**
   * Goes proto to plain map first, then lets ModelGenerator build the typed ConnectorConfig from
   * that map, so the two map-valued keys arrive as ordinary maps rather than as proto JSON.
   */
  public static ConnectorConfig toConnectorConfig(CommonProtos.ConnectorConfig config) {
    return ModelGenerator.generate(ConnectorConfig.class, protoConnectorConfigToMap(config));
  }

  public static Map<String, Object> protoConnectorConfigToMap(CommonProtos.ConnectorConfig config) {
    try {
      // JsonFormat's default printer omits fields holding default values and uses the proto's JSON
      // field names, so the resulting map has keys only for fields that were actually set.
      String jsonString = JsonFormat.printer().print(config);
      Map<String, Object> configData = objectMapper.readValue(jsonString, objectMapper.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
      // The printed JSON form of the two ObjectValue sub-messages is overwritten here with maps
      // from ObjectProtosConverter; because put runs unconditionally, both keys are present in the
      // returned map even when the printer left them out.
      Map<String, Object> propertiesMap = ObjectProtosConverter.convert(config.getProperties());
      configData.put(PROPERTIES, propertiesMap);
      Map<String, Object> coreProps = ObjectProtosConverter.convert(config.getCoreProperties());
      configData.put(CORE_PROPERTIES, coreProps);
      return configData;
    } catch (Exception e) {
      // Every failure, checked or not, is rethrown as an unchecked RuntimeException, so
      // toConnectorConfig callers need no throws clause.
      throw new RuntimeException(e);
    }
  }

  public static CommonProtos.ConnectorConfig toConnectorConfigProto(ConnectorConfig configData) {
    // Converts the map returned by _data(); mapToConnectorConfigProto works on a copy, so the
    // config's own map has no keys removed by this call.
    return mapToConnectorConfigProto(configData._data());
  }

  public static List<CommonProtos.ConnectorConfig> toProtoConnectorConfigs(List<ConnectorConfig> configs) {
    // Configs are converted in list order; because each conversion either returns a proto or
    // throws, one invalid config aborts the whole list with a RuntimeException, and a null list
    // fails at stream().
    return configs.stream().map(ConfigConverter::toConnectorConfigProto)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  public static CommonProtos.ConnectorConfig mapToConnectorConfigProto(Map<String, Object> configData) {
    CommonProtos.ConnectorConfig.Builder builder = CommonProtos.ConnectorConfig.newBuilder();

    // make a shallow copy so that we don't 'ruin' the original data passed in
    Map<String, Object> configDataCopy = new HashMap<>(configData);

    // Removing the key both extracts the sub-map and keeps it out of the JSON merged below; a
    // value here that is not a map fails with ClassCastException, and an absent key leaves the
    // proto field unset.
    Map<String, Object> properties = (Map<String, Object>) configDataCopy.remove(PROPERTIES);
    if (properties != null) builder.setProperties(convert(properties));

    Map<String, Object> coreProperties = (Map<String, Object>) configDataCopy.remove(CORE_PROPERTIES);
    if (coreProperties != null) builder.setCoreProperties(convert(coreProperties));

    // remaining fields are merged into the builder from json, unknown fields are ignored
    try {
      // The remaining entries are written by Jackson and merged as proto JSON: for example
      // {"properties": {"a": 1}, "unknownKey": true} sets properties through convert and silently
      // drops unknownKey, while a known key with a value of the wrong type still makes the parser
      // throw, which is wrapped below.
      String jsonString = objectMapper.writeValueAsString(configDataCopy);
      JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
      return builder.build();
    } catch (IOException e) {// ConnectorConfig not valid
      throw new RuntimeException(e);
    }
  }

  /**
   * Unmarshal ConnectorConfig to plain map
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> toMap(ConnectorConfig connectorConfig) {
    // Returns the same map that toConnectorConfigProto feeds into the proto conversion.
    return connectorConfig._data();
  }

  /**
   * Convert Fetch Input protos to a FetchInput
   */
  private static FetchInput toInput(CommonProtos.PluginFetch.Input input) {
    // Id, parent id and metadata come from the nested Item while fields, phases, affinity key and
    // leaf flag come from the Input itself; unset proto string fields read back as empty strings,
    // so they reach the builder as "" rather than null.
    CommonProtos.PluginFetch.Item item = input.getItem();
    return FetchInput.builder(item.getId())
        .withParentId(item.getParentId())
        .withMetadata(ObjectProtosConverter.convert(item.getMetadata()))
        .withFields(ObjectProtosConverter.convert(input.getFields()))
        .withTargetPhase(input.getTargetPhase())
        .withSourcePhase(input.getSourcePhase())
        .withAffinityKey(input.getAffinityKey())
        .withIsLeafNode(input.getIsLeafNode())
        .build();
  }

  private static Candidate toCandidate(CommonProtos.PluginFetch.Candidate candidate) {
    CommonProtos.PluginFetch.Item value = candidate.getItem();
    Candidate.Builder builder = Candidate.builder(value.getId())
        .withMetadata(ObjectProtosConverter.convert(value.getMetadata()))
        .withFields(ObjectProtosConverter.convert(candidate.getFields()));
    if (candidate.getSourcePhase() != null) builder = builder.withSourcePhase(candidate.getSourcePhase());
    if (candidate.getTargetPhase() != null) builder = builder.withTargetPhase(candidate.getTargetPhase());
    // The affinity key is applied only when non-empty, so an unset proto field leaves whatever
    // default the Candidate builder has instead of an explicit empty key.
    if (!Strings.isNullOrEmpty(candidate.getAffinityKey())) builder.withAffinityKey(candidate.getAffinityKey());
    // Leaf and transient flags are copied unconditionally; an unset proto boolean reads as false.
    builder.withIsLeafNode(candidate.getIsLeafNode());
    builder.withTransient(candidate.getIsTransient());

    return builder.build();
  }

  private static EmittedItem toAccessControlItem(CommonProtos.PluginFetch.AccessControlItem accessControlItem) {
    CommonProtos.PluginFetch.Item value = accessControlItem.getItem();
    // The access-control type goes into the builder's constructor alongside the id, while inbound
    // and outbound lists, label and metadata are added afterwards; the label is copied even when
    // it is an empty string.
    AccessControlItem.Builder builder = AccessControlItem.builder(value.getId(), accessControlItem.getType())
        .withLabel(accessControlItem.getLabel())
        .withInbound(accessControlItem.getInboundList())
        .withOutbound(accessControlItem.getOutboundList())
        .withMetadata(ObjectProtosConverter.convert(value.getMetadata()))
        .withIsLeafNode(accessControlItem.getIsLeafNode());

    return builder.copy();
  }

  private static EmittedItem toDeleteAccessControlItem(CommonProtos.PluginFetch.DeleteAccessControlItem delete) {
    CommonProtos.PluginFetch.Item value = delete.getItem();
    // Conditions are collected into a HashSet, so duplicates in the proto list collapse and the
    // list order is not kept.
    DeleteAccessControlItem.Builder builder = DeleteAccessControlItem.builder(value.getId())
        .withConditions(Sets.newHashSet(delete.getConditionsList()));

    Map<String, Object> fields = ObjectProtosConverter.convert(delete.getFields());

    // A query is attached only when the proto carries at least one field, so matchAll has no
    // effect on an item with empty fields; this differs from toDelete, which always sets a query.
    if (!fields.isEmpty()) builder = builder.withQuery(fields, delete.getMatchAll());
    if (delete.getDeleteReferenceFromInbound()) builder = builder.withDeleteReferenceFromInbound();
    if (delete.getDeleteReferenceFromOutbound()) builder = builder.withDeleteReferenceFromOutbound();
    // Each option is applied only when its flag is true, and the depth limits are read only
    // together with their flag; intValue keeps the low 32 bits, so a limit of 3 stays 3 while one
    // beyond the int range wraps.
    if (delete.getDeleteChildrenFromInbound()) builder = builder.withDeleteChildrenFromInbound(Long.valueOf(delete.getInboundDepthLimit()).intValue());
    if (delete.getDeleteInCascadeFromInbound()) builder = builder.withDeleteInCascadeFromInbound();
    if (delete.getDeleteChildrenFromOutbound()) builder = builder.withDeleteChildrenFromOutbound(Long.valueOf(delete.getOutboundDepthLimit()).intValue());
    if (delete.getDeleteInCascadeFromOutbound()) builder = builder.withDeleteInCascadeFromOutbound();
    if (delete.getSkipDelete()) builder = builder.withSkipDeleteItem();

    return builder.build();
  }

  private static EmittedItem toCheckpoint(CommonProtos.PluginFetch.Checkpoint checkpoint) {
    CommonProtos.PluginFetch.Item item = checkpoint.getItem();
    // Only the id and metadata are carried over; the proto's remaining content is not read for a
    // checkpoint.
    return Checkpoint.builder(item.getId()).withMetadata(ObjectProtosConverter.convert(item.getMetadata())).build();
  }

  private static Skip toSkip(CommonProtos.PluginFetch.Skip skip) {
    CommonProtos.PluginFetch.Item value = skip.getItem();
    // Like the access-control delete, conditions go through a HashSet, so repeated conditions
    // collapse to one.
    return Skip.builder(value.getId())
        .withConditions(new HashSet<>(skip.getConditionsList()))
        .withFields(ObjectProtosConverter.convert(skip.getFields()))
        .build();
  }

  private static Document toDocument(CommonProtos.PluginFetch.Document document) {
    CommonProtos.PluginFetch.Item item = document.getItem();
    // The canonical id is copied as-is, so an unset proto field arrives as an empty string.
    return Document.builder(item.getId())
        .withCanonicalId(document.getCanonicalId())
        .withMetadata(ObjectProtosConverter.convert(item.getMetadata()))
        .withFields(ObjectProtosConverter.convert(document.getFields()))
        .build();
  }

  private static Delete toDelete(CommonProtos.PluginFetch.Delete delete) {
    CommonProtos.PluginFetch.Item item = delete.getItem();
    // The query is set even when the fields map is empty, with matchAll taken straight from the
    // proto.
    return Delete.builder(item.getId())
        .withConditions(Sets.newHashSet(delete.getConditionsList()))
        .withQuery(ObjectProtosConverter.convert(delete.getFields()), delete.getMatchAll())
        .build();
  }

  private static Error toError(CommonProtos.PluginFetch.Error error) {
    CommonProtos.PluginFetch.Item item = error.getItem();
    return Error.builder(item.getId()).withError(error.getError()).build();
  }

  private static StreamStart toContentChunkStart(CommonProtos.PluginFetch.ContentChunkStart contentChunkStart) {
    CommonProtos.PluginFetch.Item item = contentChunkStart.getItem();
    // A stream start takes both the item id and the stream id, so later chunks and the stop can
    // refer to the same stream by stream id alone.
    return StreamStart.builder(item.getId(), contentChunkStart.getStreamId())
        .withFields(ObjectProtosConverter.convert(contentChunkStart.getFields()))
        .withMetadata(ObjectProtosConverter.convert(item.getMetadata()))
        .build();
  }

  private static StreamChunk toContentChunk(CommonProtos.PluginFetch.ContentChunkItem contentChunk) {
    CommonProtos.PluginFetch.Item item = contentChunk.getItem();
    // toByteArray produces a fresh array, so the StreamChunk does not share storage with the
    // proto's ByteString; the chunk is keyed by stream id and number rather than by the item's id
    // or metadata.
    return StreamChunk.builder(contentChunk.getStreamId(), contentChunk.getBytes().toByteArray())
        .withNumber(contentChunk.getNumber())
        .build();
  }

  private static StreamStop toContentChunkStop(CommonProtos.PluginFetch.ContentChunkStop contentChunkStop) {
    CommonProtos.PluginFetch.Item item = contentChunkStop.getItem();
    // The byte and item counts are taken verbatim from the proto and are not checked against the
    // chunks seen on the stream.
    return StreamStop.builder(contentChunkStop.getStreamId())
        .withByteCount(contentChunkStop.getByteCount())
        .withItemCount(contentChunkStop.getItemCount())
        .build();
  }

  /**
   * Node info
   */
  public static NodeInfo toNodeInfo(CommonProtos.ClientNodeInfo nodeInfoProto) {
    // Argument order is node id, node count, stream id, stream count, matching the getters
    // toNodeInfoProto reads when building the proto in the other direction.
    return new NodeInfo(
        nodeInfoProto.getNodeId(), nodeInfoProto.getNodeCount(), nodeInfoProto.getStreamId(), nodeInfoProto.getStreamCount());
  }

  /**
   * Job run info
   */
  public static JobRunInfo toJobRunInfo(CommonProtos.JobRunInfo jobRunInfoProto) {
    // The two run-time fields are converted with TimeConverter.getEpochMillis, the counterpart of
    // the TimeConverter.toTimestamp calls in toJobRunInfoProto.
    return new JobRunInfo(
        jobRunInfoProto.getId(),
        jobRunInfoProto.getConfigId(),
        jobRunInfoProto.getTotalRuns(),
        jobRunInfoProto.getCurrentRunNumber(),
        TimeConverter.getEpochMillis(jobRunInfoProto.getFirstRunTimeMs()),
        TimeConverter.getEpochMillis(jobRunInfoProto.getLastRunTimeMs()));
  }


  /**
   * Fetch Context
   */
  public static FetchContext toFetchContext(PluginProtos.ApiCall request, ConnectorConfig connectorConfig) {

    // An ApiCall without a fetch request still yields the default-instance message here, so the
    // context is built from empty values rather than failing.
    PluginProtos.FetcherFetchReq fetchRequest = request.getFetcherFetchReq();

    FetchInput fetchInput = toInput(fetchRequest.getInput());

    // The connector config is supplied by the caller rather than read from the request, since
    // toFetcherFetchRequestProto sends only the config id.
    return new DefaultFetchContext(connectorConfig,
        toJobRunInfo(fetchRequest.getJobRunInfo()),
        toNodeInfo(request.getNodeInfo()),
        new RequestInfo(request.getRequestId()),
        toPhase(fetchRequest.getPhase()),
        fetchInput);
  }

  private static Phase toPhase(CommonProtos.Phase phase) {
    return new Phase(toFetcherType(phase.getType()), phase.getName(), null);
  }

  private static FetcherType toFetcherType(CommonProtos.FetcherType type) {
    // The mapping is by constant name, so every proto FetcherType must have a FetcherType constant
    // of the same name; any other value makes Enum.valueOf throw IllegalArgumentException.
    return FetcherType.valueOf(type.name());
  }


  /**
   * Shared starting point for every outgoing item: the id is set only when non-empty and metadata
   * only when the item implements Metadata and reports some, leaving the proto defaults otherwise;
   * callers that need a parent id reopen the result with toBuilder.
   */
  private static CommonProtos.PluginFetch.Item toFetchItemProto(Identifiable message) {
    CommonProtos.PluginFetch.Item.Builder builder = CommonProtos.PluginFetch.Item.newBuilder();
    if (!Strings.isNullOrEmpty(message.getId())) {
      builder.setId(message.getId());
    }
    if (message instanceof Metadata && ((Metadata) message).hasMetadata()) {
      builder.setMetadata(convert(((Metadata) message).getMetadata()));
    }
    return builder.build();
  }


  /**
   * Fetch Input
   */
  public static CommonProtos.PluginFetch.Input toFetchInputProto(FetchInput fetchInput) {
    // Reopening the built Item lets this method add the parent id, which toFetchItemProto does not
    // handle.
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(fetchInput).toBuilder();
    if (!Strings.isNullOrEmpty(fetchInput.getParentId())) {
      item.setParentId(fetchInput.getParentId());
    }
    CommonProtos.PluginFetch.Input.Builder inputBuilder = CommonProtos.PluginFetch.Input.newBuilder()
        .setItem(item)
        .setFields(convert(fetchInput.getFields()));

    // Phases are written only when non-empty because protobuf setters reject null, and an empty
    // value would be the proto default anyway.
    if (!Strings.isNullOrEmpty(fetchInput.getTargetPhase())) {
      inputBuilder = inputBuilder.setTargetPhase(fetchInput.getTargetPhase());
    }
    if (!Strings.isNullOrEmpty(fetchInput.getSourcePhase())) {
      inputBuilder = inputBuilder.setSourcePhase(fetchInput.getSourcePhase());
    }
    if (fetchInput.hasAffinityKey()) {
      inputBuilder.setAffinityKey(fetchInput.getAffinityKey());
    }

    // The leaf flag is written unconditionally, so false is sent explicitly as the proto default.
    inputBuilder.setIsLeafNode(fetchInput.isLeafNode());

    return inputBuilder.build();
  }

  /**
   * Candidate
   */
  public static CommonProtos.PluginFetch.Candidate toCandidateProto(Candidate candidate) {
    // Same shape as toFetchInputProto: base Item from toFetchItemProto, parent id added only when
    // non-empty.
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(candidate).toBuilder();
    if (!Strings.isNullOrEmpty(candidate.getParentId())) {
      item.setParentId(candidate.getParentId());
    }
    CommonProtos.PluginFetch.Candidate.Builder builder = CommonProtos.PluginFetch.Candidate.newBuilder()
        .setItem(item)
        .setFields(convert(candidate.getFields()));

    if (!Strings.isNullOrEmpty(candidate.getTargetPhase())) {
      builder = builder.setTargetPhase(candidate.getTargetPhase());
    }
    if (!Strings.isNullOrEmpty(candidate.getSourcePhase())) {
      builder = builder.setSourcePhase(candidate.getSourcePhase());
    }
    if (candidate.hasAffinityKey()) {
      builder.setAffinityKey(candidate.getAffinityKey());
    }
    // Transient and leaf flags are always written; toCandidate reads both back unconditionally.
    builder.setIsTransient(candidate.isTransient())
        .setIsLeafNode(candidate.isLeafNode());

    return builder.build();
  }


  /**
   * Document
   */
  public static CommonProtos.PluginFetch.Document toDocumentProto(Document document) {
    // Parent id goes onto the Item, while the canonical id is a field of the Document message
    // itself.
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(document).toBuilder();
    if (!Strings.isNullOrEmpty(document.getParentId())) {
      item.setParentId(document.getParentId());
    }
    CommonProtos.PluginFetch.Document.Builder builder = CommonProtos.PluginFetch.Document.newBuilder()
        .setItem(item)
        .setFields(convert(document.getFields()));

    // The canonical id is set only when non-empty, which keeps a null from reaching the protobuf
    // setter.
    if (!Strings.isNullOrEmpty(document.getCanonicalId())) {
      builder.setCanonicalId(document.getCanonicalId());
    }
    return builder.build();
  }

  /**
   * Delete
   */
  public static CommonProtos.PluginFetch.Delete mapToGrpc(Delete delete,
                                                          CommonProtos.PluginFetch.Delete.Builder builder) {
    // The builder is supplied by the caller; buildFetchItem always passes a fresh one, so nothing
    // from an earlier item carries over.
    return builder.setItem(toFetchItemProto(delete))
        .addAllConditions(delete.getConditions())
        .setFields(convert(delete.getFields()))
        .setMatchAll(delete.isMatchAll())
        .build();
  }

  /**
   * Skip
   */
  public static CommonProtos.PluginFetch.Skip mapToGrpc(Skip skip,
                                                        CommonProtos.PluginFetch.Skip.Builder builder) {
    // Conditions are added in the order the Skip returns them; fields are attached only when the
    // Skip reports having any.
    builder = builder.setItem(toFetchItemProto(skip))
        .addAllConditions(skip.getConditions());
    if (skip.hasFields()) {
      builder = builder.setFields(convert(skip.getFields()));
    }
    return builder.build();
  }

  /**
   * Error
   */
  public static CommonProtos.PluginFetch.Error mapToGrpc(Error error,
                                                         CommonProtos.PluginFetch.Error.Builder builder) {
    // Protobuf setters throw NullPointerException on null, so a missing error message leaves the
    // proto field at its default instead.
    if (error.getError() != null) builder = builder.setError(error.getError());

    return builder.setItem(toFetchItemProto(error))
        .build();
  }

  /**
   * StreamStart
   */
  public static CommonProtos.PluginFetch.ContentChunkStart mapToGrpc(StreamStart contentChunkStart,
                                                                     CommonProtos.PluginFetch.ContentChunkStart.Builder builder) {
    // The stream id written here is what toContentChunkStart reads back on the receiving side.
    return builder.setStreamId(contentChunkStart.getStreamId())
        .setItem(toFetchItemProto(contentChunkStart))
        .setFields(convert(contentChunkStart.getFields()))
        .build();
  }

  /**
   * StreamChunk
   */
  public static CommonProtos.PluginFetch.ContentChunkItem mapToGrpc(StreamChunk contentChunkItem,
                                                                    CommonProtos.PluginFetch.ContentChunkItem.Builder builder) {
    // ByteString.copyFrom copies the array, so later changes to the chunk's bytes do not alter the
    // built proto.
    return builder.setStreamId(contentChunkItem.getStreamId())
        .setNumber(contentChunkItem.getNumber())
        .setItem(toFetchItemProto(contentChunkItem))
        .setBytes(ByteString.copyFrom(contentChunkItem.getBytes()))
        .build();
  }

  /**
   * StreamStop
   */
  public static CommonProtos.PluginFetch.ContentChunkStop mapToGrpc(StreamStop contentChunkStop,
                                                                    CommonProtos.PluginFetch.ContentChunkStop.Builder builder) {
    // The two counts are written exactly as the StreamStop reports them.
    return builder.setStreamId(contentChunkStop.getStreamId())
        .setByteCount(contentChunkStop.getByteCount())
        .setItemCount(contentChunkStop.getItemCount())
        .setItem(toFetchItemProto(contentChunkStop))
        .build();
  }

  /**
   * AccessControlItem
   */
  public static CommonProtos.PluginFetch.AccessControlItem mapToGrpc(AccessControlItem accessControlItem,
                                                                     CommonProtos.PluginFetch.AccessControlItem.Builder builder) {
    // Inbound and outbound lists are appended in full and the leaf flag and type always written;
    // only the label is conditional.
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(accessControlItem).toBuilder();
    builder = builder.setItem(item)
        .setIsLeafNode(accessControlItem.isLeafNode())
        .setType(accessControlItem.getType())
        .addAllInbound(accessControlItem.getInbound())
        .addAllOutbound(accessControlItem.getOutbound());

    // The label is an Optional and is set only when present, since the protobuf setter would
    // reject null.
    if (accessControlItem.getLabel().isPresent()) builder = builder.setLabel(accessControlItem.getLabel().get());

    return builder.build();
  }

  /**
   * DeleteAccessControlItem
   */
  public static CommonProtos.PluginFetch.DeleteAccessControlItem mapToGrpc(DeleteAccessControlItem delete,
                                                                           CommonProtos.PluginFetch.DeleteAccessControlItem.Builder builder) {
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(delete).toBuilder();
    // Every flag and both depth limits are written unconditionally, whereas
    // toDeleteAccessControlItem reads a depth limit back only when its matching flag is true.
    builder = builder.setItem(item)
        .addAllConditions(delete.getConditions())
        .setFields(convert(delete.getFields()))
        .setMatchAll(delete.isMatchAll())
        .setDeleteChildrenFromInbound(delete.isDeleteChildrenFromInbound())
        .setDeleteInCascadeFromInbound(delete.isDeleteInCascadeFromInbound())
        .setDeleteChildrenFromOutbound(delete.isDeleteChildrenFromOutbound())
        .setDeleteInCascadeFromOutbound(delete.isDeleteInCascadeFromOutbound())
        .setOutboundDepthLimit(delete.getOutboundDepthLimit())
        .setInboundDepthLimit(delete.getInboundDepthLimit())
        .setDeleteReferenceFromInbound(delete.isDeleteReferenceFromInbound())
        .setDeleteReferenceFromOutbound(delete.isDeleteReferenceFromOutbound())
        .setSkipDelete(delete.isSkipDelete());

    return builder.build();
  }

  /**
   * Checkpoint
   */
  public static CommonProtos.PluginFetch.Checkpoint mapToGrpc(Checkpoint checkpoint,
                                                              CommonProtos.PluginFetch.Checkpoint.Builder builder) {
    CommonProtos.PluginFetch.Item.Builder item = toFetchItemProto(checkpoint).toBuilder();
    // A checkpoint proto holds only the Item, so its id and metadata are all that is sent.
    return builder.setItem(item)
        .build();
  }

  /**
   * Generic protos to Map
   */
  private static <E> Map<String, Object> toMap(MessageOrBuilder msg, Set<Descriptors.FieldDescriptor> includeDefaultFields) {
    try {
      // With an empty set the default printer omits default-valued fields; otherwise the listed
      // fields are printed even at their defaults, so they appear in the map as explicit keys, and
      // a null set fails at isEmpty.
      return objectMapper.readValue(
          includeDefaultFields.isEmpty()
              ? JsonFormat.printer().print(msg)
              : JsonFormat.printer().includingDefaultValueFields(includeDefaultFields).print(msg),
          objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Convert to protos Phase
   */
  private static CommonProtos.Phase.Builder toProtoPhaseBuilder(Phase phase) {
    // Unlike toPhaseProto, this returns an open builder and does not set SimpleQueryConditions.
    return CommonProtos.Phase.newBuilder()
        .setName(phase.getName())
        .setType(CommonProtos.FetcherType.valueOf(phase.getType().name()));
  }

  /**
   * Fetcher Start
   */
  public static StartResult toStartResult(PluginProtos.PluginCall request) {
    return new StartResult();
  }

  public static PluginProtos.FetcherFetchRes.Builder toProtoFetchRes(FetchResult result) {
    return PluginProtos.FetcherFetchRes.newBuilder();
  }

  public static FetchResult toFetchRes(PluginProtos.FetcherFetchRes pluginFetchRes) {
    return new FetchResult();
  }

  /**
   * Pre-Fetch Result
   */
  public static PreFetchResult toFetcherPreFetchResult(PluginProtos.PluginCall pluginCall) {
    return new PreFetchResult();
  }

  /**
   * Post-Fetch Result
   */
  public static PostFetchResult toFetcherPostFetchResult(PluginProtos.PluginCall pluginCall) {
    // Only the purge flag is read; a call without a post-fetch response yields the default
    // message, whose flag is false, so a plain PostFetchResult comes back.
    if (pluginCall.getPostFetchRes().getPurgeStrayItems()) return new PostFetchResult().withPurgeStrayItems();
    return new PostFetchResult();
  }

  /**
   * PostFetchResult to Proto
   */
  public static PluginProtos.PluginCall toFetcherPostFetchResProto(PluginProtos.ApiCall value, PostFetchResult result) {
    // Every PluginCall reply built in this class copies the incoming ApiCall's request id, as done
    // here.
    return PluginProtos.PluginCall.newBuilder().setRequestId(value.getRequestId())
        .setPostFetchRes(PluginProtos.FetcherPostFetchRes.newBuilder().setPurgeStrayItems(result.isPurgeStrayItems()))
        .build();
  }

  /**
   * Start Context
   */
  public static StartContext toStartContext(PluginProtos.ApiCall request, ConnectorConfig config) {
    // The parser config arrives as an ObjectValue, is turned into a map by ObjectProtosConverter
    // and wrapped in a ParserConfigContainer; the connector config is again supplied by the
    // caller.
    return new DefaultStartContext(
        config,
        toJobRunInfo(request.getFetcherStartReq().getJobRunInfo()),
        toNodeInfo(request.getNodeInfo()),
        new RequestInfo(request.getRequestId()),
        ParserConfigContainer.builder().withConfig(
            ObjectProtosConverter.convert(
                request.getFetcherStartReq().getParserConfig())).build());
  }

  //
  // TO PROTO methods...
  //

  @VisibleForTesting
  static CommonProtos.JobRunInfo toJobRunInfoProto(JobRunInfo jobRunInfo) {
    // Mirror of toJobRunInfo, converting both run times with TimeConverter.toTimestamp.
    return CommonProtos.JobRunInfo.newBuilder()
        .setId(jobRunInfo.getId())
        .setConfigId(jobRunInfo.getConfigId())
        .setTotalRuns(jobRunInfo.getTotalRuns())
        .setCurrentRunNumber(jobRunInfo.getCurrentRunNumber())
        .setFirstRunTimeMs(TimeConverter.toTimestamp(jobRunInfo.getFirstRunTimeMs()))
        .setLastRunTimeMs(TimeConverter.toTimestamp(jobRunInfo.getLastRunTimeMs()))
        .build();
  }

  private static CommonProtos.Phase toPhaseProto(Phase phase) {
    // SimpleQueryConditions is always set to an empty message, so the field is present on every
    // phase sent in pre-fetch, post-fetch and fetch requests.
    return CommonProtos.Phase.newBuilder()
        .setName(phase.getName())
        .setType(CommonProtos.FetcherType.valueOf(phase.getType().name()))
        .setSimpleQueryConditions(CommonProtos.SimpleQueryConditions.newBuilder())
        .build();
  }

  /**
   * Node Info Proto
   */
  private static CommonProtos.ClientNodeInfo toNodeInfoProto(NodeInfo nodeInfo) {
    // Field order mirrors toNodeInfo so a round trip keeps node and stream values in their places.
    return CommonProtos.ClientNodeInfo.newBuilder()
        .setNodeId(nodeInfo.getNodeId())
        .setNodeCount(nodeInfo.getNodeCount())
        .setStreamId(nodeInfo.getStreamId())
        .setStreamCount(nodeInfo.getStreamCount())
        .build();
  }

  /**
   * FetchItem to EmittedItem
   */
  public static EmittedItem toEmittedItem(CommonProtos.FetchItem fetchItem) {
    // Dispatches on the oneof case set in the FetchItem; eleven cases are handled, each the
    // reverse of a branch in buildFetchItem.
    switch (fetchItem.getMessageCase()) {
      case DELETE:
        return toDelete(fetchItem.getDelete());
      case ERROR:
        return toError(fetchItem.getError());
      case DOCUMENT:
        return toDocument(fetchItem.getDocument());
      case CANDIDATE:
        return toCandidate(fetchItem.getCandidate());
      case SKIP:
        return toSkip(fetchItem.getSkip());
      case CONTENTCHUNKSTART:
        return toContentChunkStart(fetchItem.getContentChunkStart());
      case CONTENTCHUNK:
        return toContentChunk(fetchItem.getContentChunk());
      case CONTENTCHUNKSTOP:
        return toContentChunkStop(fetchItem.getContentChunkStop());
      case ACCESSCONTROLITEM:
        return toAccessControlItem(fetchItem.getAccessControlItem());
      case DELETEACCESSCONTROLITEM:
        return toDeleteAccessControlItem(fetchItem.getDeleteAccessControlItem());
      case CHECKPOINT:
        return toCheckpoint(fetchItem.getCheckpoint());
      case MESSAGE_NOT_SET:
      default:
        // MESSAGE_NOT_SET, or any case not listed above, ends the conversion with a
        // RuntimeException naming the case.
        throw new RuntimeException(String.format("Unrecognized message type: %s", fetchItem.getMessageCase()));
    }
  }

  /**
   * PrefetchContext
   */
  public static PreFetchContext toPreFetchContext(PluginProtos.ApiCall request, ConnectorConfig connectorConfig) {
    // Pre-fetch and post-fetch contexts carry a phase but no fetch input; the config again comes
    // from the caller.
    return new DefaultPreFetchContext(
        connectorConfig,
        toJobRunInfo(request.getFetcherPreFetchReq().getJobRunInfo()),
        toNodeInfo(request.getNodeInfo()),
        new RequestInfo(request.getRequestId()),
        toPhase(request.getFetcherPreFetchReq().getPhase()));
  }

  /**
   * PostFetchContext
   */
  public static PostFetchContext toPostFetchContext(PluginProtos.ApiCall request, ConnectorConfig connectorConfig) {
    // Built the same way as the pre-fetch context, reading job run info and phase from the
    // post-fetch request instead.
    return new DefaultPostFetchContext(
        connectorConfig,
        toJobRunInfo(request.getFetcherPostFetchReq().getJobRunInfo()),
        toNodeInfo(request.getNodeInfo()),
        new RequestInfo(request.getRequestId()),
        toPhase(request.getFetcherPostFetchReq().getPhase()));
  }

  /**
   * FetcherStartRequest
   */
  public static PluginProtos.ApiCall toFetcherStartRequestProto(StartContext context, Map<String, Object> parserConfig) {
    // The start request is the only outgoing request that carries the full connector config and
    // the parser config; a null parser map becomes an empty ObjectValue through convert.
    return PluginProtos.ApiCall.newBuilder()
        .setRequestId(context.getRequestInfo().getId())
        .setNodeInfo(toNodeInfoProto(context.getNodeInfo()))
        .setFetcherStartReq(PluginProtos.FetcherStartReq.newBuilder()
            .setJobRunInfo(toJobRunInfoProto(context.getJobRunInfo()))
            .setConfig(toConnectorConfigProto(context.getConnectorConfig()))
            .setParserConfig(convert(parserConfig))
        ).build();
  }

  /**
   * FetcherStopRequest
   */

  public static PluginProtos.ApiCall toFetcherStopRequestProto(StopContext context) {
    // The stop request sends only the config id and job run info, with no phase or input.
    return PluginProtos.ApiCall.newBuilder()
        .setRequestId(context.getRequestInfo().getId())
        .setNodeInfo(toNodeInfoProto(context.getNodeInfo()))
        .setFetcherStopReq(PluginProtos.FetcherStopReq.newBuilder()
            .setJobRunInfo(toJobRunInfoProto(context.getJobRunInfo()))
            .setConfigId(context.getConnectorConfig().id())
        ).build();
  }

  /**
   * Stop result
   */

  public static StopResult toStopResponse(PluginProtos.PluginCall pluginCall) {
    return new StopResult();
  }

  /**
   * fetcherPreFetchReq
   */

  public static PluginProtos.ApiCall toFetcherPreFetchRequestProto(PreFetchContext context) {
    // Sends the phase, job run info and config id; the receiving side rebuilds the context with
    // toPreFetchContext and the config it already holds.
    return PluginProtos.ApiCall.newBuilder()
        .setRequestId(context.getRequestInfo().getId())
        .setNodeInfo(toNodeInfoProto(context.getNodeInfo()))
        .setFetcherPreFetchReq(PluginProtos.FetcherPreFetchReq.newBuilder()
            .setPhase(toPhaseProto(context.getPhase()))
            .setJobRunInfo(toJobRunInfoProto(context.getJobRunInfo()))
            .setConfigId(context.getConnectorConfig().id())
        ).build();
  }

  /**
   * PostFetchRequest
   */
  public static PluginProtos.ApiCall toFetcherPostFetchRequestProto(PostFetchContext context) {
    // Same layout as the pre-fetch request, placed in the post-fetch request field.
    return PluginProtos.ApiCall.newBuilder()
        .setRequestId(context.getRequestInfo().getId())
        .setNodeInfo(toNodeInfoProto(context.getNodeInfo()))
        .setFetcherPostFetchReq(PluginProtos.FetcherPostFetchReq.newBuilder()
            .setPhase(toPhaseProto(context.getPhase()))
            .setJobRunInfo(toJobRunInfoProto(context.getJobRunInfo()))
            .setConfigId(context.getConnectorConfig().id())
        ).build();
  }

  public static PluginProtos.PluginCall toFetcherPostFetchItemResProto(PluginProtos.ApiCall request,
                                                                       EmittedItem item) {
    // checkArgument throws IllegalArgumentException, so a null item or any item other than a
    // Candidate is rejected before a reply is built.
    checkArgument(item != null, "EmittedItem cannot be null");
    checkArgument(item instanceof Candidate, "Only Candidates allowed");

    return PluginProtos.PluginCall.newBuilder()
        .setRequestId(request.getRequestId())
        .setPostFetchItemRes(PluginProtos.FetcherPostFetchItemRes.newBuilder()
        ).build();
  }

  /**
   * FetchRequest
   */

  public static PluginProtos.ApiCall toFetcherFetchRequestProto(FetchContext context) {
    // The fetch request is the only outgoing request that includes a FetchInput, converted by
    // toFetchInputProto.
    return PluginProtos.ApiCall.newBuilder()
        .setRequestId(context.getRequestInfo().getId())
        .setNodeInfo(toNodeInfoProto(context.getNodeInfo()))
        .setFetcherFetchReq(PluginProtos.FetcherFetchReq.newBuilder()
            .setInput(toFetchInputProto(context.getFetchInput()))
            .setPhase(toPhaseProto(context.getPhase()))
            .setJobRunInfo(toJobRunInfoProto(context.getJobRunInfo()))
            .setConfigId(context.getConnectorConfig().id())
        ).build();
  }

  /**
   * FetchItem
   */
  public static CommonProtos.FetchItem buildFetchItem(EmittedItem emittedItem) {
    // The instanceof checks run top to bottom and the first match wins, so if one item type
    // extends another the earlier check decides which proto branch is used.
    CommonProtos.FetchItem.Builder builder = CommonProtos.FetchItem.newBuilder();
    if (emittedItem instanceof Candidate) {
      CommonProtos.PluginFetch.Candidate candidate = toCandidateProto((Candidate) emittedItem);
      return builder.setCandidate(candidate).build();
    } else if (emittedItem instanceof Document) {
      CommonProtos.PluginFetch.Document document = toDocumentProto((Document) emittedItem);
      return builder.setDocument(document).build();
    } else if (emittedItem instanceof Delete) {
      CommonProtos.PluginFetch.Delete delete = mapToGrpc((Delete) emittedItem, CommonProtos.PluginFetch.Delete.newBuilder());
      return builder.setDelete(delete).build();
    } else if (emittedItem instanceof Skip) {
      CommonProtos.PluginFetch.Skip skip = mapToGrpc((Skip) emittedItem, CommonProtos.PluginFetch.Skip.newBuilder());
      return builder.setSkip(skip).build();
    } else if (emittedItem instanceof Error) {
      CommonProtos.PluginFetch.Error error = mapToGrpc((Error) emittedItem, CommonProtos.PluginFetch.Error.newBuilder());
      return builder.setError(error).build();
    } else if (emittedItem instanceof StreamStart) {
      CommonProtos.PluginFetch.ContentChunkStart contentChunkStart = mapToGrpc((StreamStart) emittedItem, CommonProtos.PluginFetch.ContentChunkStart.newBuilder());
      return builder.setContentChunkStart(contentChunkStart).build();
    } else if (emittedItem instanceof StreamChunk) {
      CommonProtos.PluginFetch.ContentChunkItem contentChunkItem = mapToGrpc((StreamChunk) emittedItem, CommonProtos.PluginFetch.ContentChunkItem.newBuilder());
      return builder.setContentChunk(contentChunkItem).build();
    } else if (emittedItem instanceof StreamStop) {
      CommonProtos.PluginFetch.ContentChunkStop contentChunkStop = mapToGrpc((StreamStop) emittedItem, CommonProtos.PluginFetch.ContentChunkStop.newBuilder());
      return builder.setContentChunkStop(contentChunkStop).build();
    } else if (emittedItem instanceof Checkpoint) {
      CommonProtos.PluginFetch.Checkpoint checkpoint = mapToGrpc((Checkpoint) emittedItem, CommonProtos.PluginFetch.Checkpoint.newBuilder());
      return builder.setCheckpoint(checkpoint).build();
    } else if (emittedItem instanceof AccessControlItem) {
      CommonProtos.PluginFetch.AccessControlItem accessControlItem = mapToGrpc((AccessControlItem) emittedItem, CommonProtos.PluginFetch.AccessControlItem.newBuilder());
      return builder.setAccessControlItem(accessControlItem).build();
    } else if (emittedItem instanceof Checkpoint) {
      CommonProtos.PluginFetch.Checkpoint checkpoint = mapToGrpc((Checkpoint) emittedItem, CommonProtos.PluginFetch.Checkpoint.newBuilder());
      return builder.setCheckpoint(checkpoint).build();
    } else if (emittedItem instanceof DeleteAccessControlItem) {
      CommonProtos.PluginFetch.DeleteAccessControlItem delete = mapToGrpc((DeleteAccessControlItem) emittedItem, CommonProtos.PluginFetch.DeleteAccessControlItem.newBuilder());
      return builder.setDeleteAccessControlItem(delete).build();
    } else {
      // A null item matches no branch and fails here with a NullPointerException from getClass(),
      // which is why the reply builders check for null first.
      throw new RuntimeException(String.format("Unknown EmittedItem type: %s", emittedItem.getClass()));
    }
  }

  /**
   * PreFetchItem response
   */

  public static PluginProtos.PluginCall toFetcherPreFetchItemResProto(PluginProtos.ApiCall request, EmittedItem emittedItem) {
    // The null check gives a clear IllegalArgumentException before buildFetchItem would otherwise
    // fail on the null item.
    checkArgument(emittedItem != null, "EmittedItem cannot be null");
    PluginProtos.FetcherPreFetchItemRes.Builder itemResBuilder = PluginProtos.FetcherPreFetchItemRes.newBuilder();
    return PluginProtos.PluginCall.newBuilder()
        .setRequestId(request.getRequestId())
        .setPreFetchItemRes(itemResBuilder.setItem(buildFetchItem(emittedItem)))
        .build();
  }

  /**
   * The reply holds the request id and an empty pre-fetch response message.
   */
  public static PluginProtos.PluginCall toFetcherPreFetchResProto(PluginProtos.ApiCall request, PreFetchResult result) {
    return PluginProtos.PluginCall.newBuilder()
        .setRequestId(request.getRequestId())
        .setPreFetchRes(PluginProtos.FetcherPreFetchRes.newBuilder()
        ).build();
  }

  public static PluginProtos.PluginCall toFetchItemResProto(PluginProtos.ApiCall request, EmittedItem emittedItem) {
    // Same null guard as the pre-fetch item reply; the item is wrapped as a FetchItem through
    // buildFetchItem.
    checkArgument(emittedItem != null, "EmittedItem cannot be null");
    PluginProtos.FetcherFetchItemRes.Builder itemResBuilder = PluginProtos.FetcherFetchItemRes.newBuilder();
    return PluginProtos.PluginCall.newBuilder()
        .setRequestId(request.getRequestId())
        .setFetchItemRes(itemResBuilder.setItem(buildFetchItem(emittedItem)))
        .build();
  }

  public static PluginProtos.PluginCall toFetcherStopResProto(PluginProtos.ApiCall request, StopResult stopResponse) {
    // The reply holds the request id and an empty stop response message.
    return PluginProtos.PluginCall.newBuilder()
        .setRequestId(request.getRequestId())
        .setFetcherStopRes(PluginProtos.FetcherStopRes.newBuilder()
        ).build();
  }

  /**
   * Stop Context
   */
  public static StopContext toFetcherStopReq(PluginProtos.ApiCall request, ConnectorConfig connectorConfig) {
    // The stop request carries job run info but no phase, so the stop context is built from
    // config, run, node and request info only.
    final PluginProtos.FetcherStopReq stopRequest = request.getFetcherStopReq();
    return new DefaultStopContext(
        connectorConfig,
        toJobRunInfo(stopRequest.getJobRunInfo()),
        toNodeInfo(request.getNodeInfo()),
        new RequestInfo(request.getRequestId()));
  }
}
