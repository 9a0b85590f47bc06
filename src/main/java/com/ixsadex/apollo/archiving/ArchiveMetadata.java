/*
 * Holds the archive record for one raw document in one collection: its name, version, state, last
 * purged version, collection, pipeline, parser and extra properties, where each property key maps
 * to a list of values. Jackson builds it through the annotated constructor and writes it through
 * the annotated getters, and both use the same string constants as JSON keys. The static factories
 * start every new record with version, state and last purged version at 0, and convert turns a
 * parser context into the extra properties map.
 */
package com.ixsadex.apollo.archiving;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Archive metadata record for a raw document and a collection
 */
@Annotations.Schema(type = "archiveMetadata", title = "Archive Metadata",
        description = "Archive metadata record for a raw document and a collection")
public class ArchiveMetadata {
  /**
   * These constants are the JSON keys shared by the creator parameters and the getter annotations,
   * so changing one changes the stored format for both reading and writing.
   */
  public static final String RAW_DOCUMENT_NAME = "rawDocumentName";
  public static final String VERSION = "version";
  public static final String LAST_PURGED_VERSION = "lastPurgedVersion";
  public static final String STATE = "state";
  public static final String COLLECTION_ID = "collectionId";
  public static final String INDEXING_PIPELINE_ID  = "indexingPipelineId";
  public static final String PARSER_ID  = "parserId";
  public static final String ADDITIONAL_PROPERTIES = "additionalProperties";

  /**
   * Keys looked up in additionalProperties to steer indexing; INDEXING_ADDITIONAL_PROPERTIES_KEYS
   * groups exactly these four.
   */
  public static final String SKIP_PARSING = "skip-parsing";
  public static final String BUFFER_SOLR_DOCS_FOR_SOLR = "buffer-docs-for-solr";
  public static final String THROW_ON_ERROR = "throw-on-error";
  public static final String AUTODETECT_FORMAT = "autodetect-format";
  /**
   * A state value; records made by the factories start with state 0.
   */
  public static final int DELETED = 1;
  public static final Collection<String> INDEXING_ADDITIONAL_PROPERTIES_KEYS =
          Arrays.asList(SKIP_PARSING, BUFFER_SOLR_DOCS_FOR_SOLR, THROW_ON_ERROR, AUTODETECT_FORMAT);

  /**
   * Name prefix for signal documents; createPipelineDocMetadata appends a random UUID, so each
   * call yields a distinct raw document name.
   */
  private static final String ARCHIVED_SIGNALS = "lw-archived-signals-";

  private final String rawDocumentName;
  /**
   * Version, state and last purged version stay mutable through setters, while the name, pipeline,
   * parser and properties are fixed at construction.
   */
  private int version;
  private int state;
  private int lastPurgedVersion;

  private String collectionId;
  private final String indexingPipelineId;
  private final String parserId;
  /**
   * Never null after construction: it is either an empty map or a Guava immutable copy, so no
   * caller can modify it.
   */
  private final Map<String, List<Object>> additionalProperties;

  /**
   * Package-private, so code outside this package builds records through the factories or the copy
   * constructor.
   */
  @JsonCreator
  ArchiveMetadata(@JsonProperty(RAW_DOCUMENT_NAME) String rawDocumentName,
                  @JsonProperty(VERSION) int version,
                  @JsonProperty(STATE) int state,
                  @JsonProperty(LAST_PURGED_VERSION) int lastPurgedVersion,
                  @JsonProperty(COLLECTION_ID) String collectionId,
                  @JsonProperty(INDEXING_PIPELINE_ID) String indexingPipelineId,
                  @JsonProperty(PARSER_ID) String parserId,
                  @JsonProperty(ADDITIONAL_PROPERTIES) Map<String, List<Object>> additionalProperties) {

    this.rawDocumentName = rawDocumentName;
    this.version = version;
    this.state = state;
    this.lastPurgedVersion = lastPurgedVersion;
    this.collectionId = collectionId;
    this.indexingPipelineId = indexingPipelineId;
    this.parserId = parserId;
    // A null map becomes an empty map; ImmutableMap.copyOf rejects null keys or values with a
    // NullPointerException.
    this.additionalProperties = additionalProperties == null? Collections.emptyMap() : ImmutableMap.copyOf(additionalProperties);
  }

  /**
   * The copy has its own scalar fields, so later setVersion or setState calls on one record leave
   * the other unchanged.
   */
  public ArchiveMetadata(ArchiveMetadata archiveMetadata) {
    this(archiveMetadata.rawDocumentName, archiveMetadata.version, archiveMetadata.state, archiveMetadata.lastPurgedVersion, archiveMetadata.collectionId, archiveMetadata.indexingPipelineId,
            archiveMetadata.parserId, archiveMetadata.additionalProperties);
  }

  @JsonProperty(RAW_DOCUMENT_NAME)
  public String getRawDocumentName() {
    return rawDocumentName;
  }

  @JsonProperty(VERSION)
  public int getVersion() {
    return version;
  }

  @JsonProperty(COLLECTION_ID)
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty(INDEXING_PIPELINE_ID)
  public String getIndexingPipelineId() {
    return indexingPipelineId;
  }

  @JsonProperty(PARSER_ID)
  public String getParserId() {
    return parserId;
  }

  @JsonProperty(ADDITIONAL_PROPERTIES)
  public Map<String, List<Object>> getAdditionalProperties() {
    return additionalProperties;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setCollectionId(String collectionId) {
    this.collectionId = collectionId;
  }

  /**
   * Each key and value pair the context hands to the callback is put into a new mutable HashMap; a
   * repeated key keeps the last value passed.
   */
  public static Map<String, List<Object>> convert(ParserContext parserContext) {
    Map<String, List<Object>> result = new HashMap<>();
    parserContext.forEachNonArchiving(result::put);
    return result;
  }

  public static ArchiveMetadata createRawDocMetadata(String rawDocumentName, String collectionId,
                                                     String indexingPipelineId, String parserId,
                                                     Map<String, List<Object>> additionalProperties) {
    // Name, collection, pipeline, parser and properties come from the caller; version, state and
    // last purged version are all 0.
    return new ArchiveMetadata(rawDocumentName, 0, 0, 0, collectionId, indexingPipelineId, parserId,
            additionalProperties);
  }

  public static ArchiveMetadata createPipelineDocMetadata(String collectionId, String indexingPipelineId) {
    // No parser id and no properties, so getAdditionalProperties returns an empty map.
    return new ArchiveMetadata(ARCHIVED_SIGNALS + UUID.randomUUID().toString(), 0, 0, 0, collectionId,
            indexingPipelineId, null, null);
  }

  public static ArchiveMetadata createMetadataToSave(ArchiveMetadata metadata) {
    // Keeps name, pipeline, parser and properties, but resets the counters and drops the
    // collection; a record at version 5 in collection c becomes version 0 with a null collection
    // id.
    return new ArchiveMetadata(metadata.getRawDocumentName(), 0, 0, 0, null, metadata.getIndexingPipelineId(),
            metadata.getParserId(), metadata.getAdditionalProperties());
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getLastPurgedVersion() {
    return lastPurgedVersion;
  }

  public void setLastPurgedVersion(int lastPurgedVersion) {
    this.lastPurgedVersion = lastPurgedVersion;
  }
}
