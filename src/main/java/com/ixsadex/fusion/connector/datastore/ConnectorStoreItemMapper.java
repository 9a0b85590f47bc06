/*
 * Converts connector store items to flat string-keyed documents for a Solr store, and converts
 * them back. toMapDocument writes fixed job, state, timestamp and fetch-input columns and skips
 * null values. It then adds fetch-input fields and metadata under the "field_" and "meta_"
 * prefixes, with names adjusted by SolrFieldMapper. fromMapDocument consumes the document by
 * removing each key it reads, rejects a missing required column, and rebuilds the fetch input from
 * the prefixed entries that remain.
 */
package com.ixsadex.fusion.connector.datastore;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.ext.store.ConnectorStoreItem;

import java.io.Serializable;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ConnectorStoreItemMapper implements Serializable {
  /**
   * Column names end in a type suffix that matches the value stored under them: _s strings, _b
   * booleans, _l epoch-millisecond longs, _tdt ISO dates and _ss string lists, which
   * fromMapDocument casts back accordingly.
   */
  public static final String ID_FIELD = "id";

  public static final String JOB_ID_FIELD = "jobId_s";
  public static final String BLOCK_ID_FIELD = "blockId_s";
  public static final String STATE_FIELD = "state_s";
  public static final String TARGET_PHASE_FIELD = "targetPhase_s";
  public static final String SOURCE_PHASE_FIELD = "sourcePhase_s";
  public static final String IS_TRANSIENT_FIELD = "isTransient_b";
  public static final String CREATED_AT_FIELD = "createdAt_l";
  public static final String CREATED_AT_DATE_FIELD = "createdAt_tdt";
  public static final String MODIFIED_AT_FIELD = "modifiedAt_l";
  public static final String MODIFIED_AT_DATE_FIELD = "modifiedAt_tdt";

  public static final String ERROR_CONDITIONS_FIELD = "errorConditions_ss";
  public static final String SKIP_CONDITIONS_FIELD = "skipConditions_ss";

  public static final String IS_LEAF_NODE_FIELD = "isLeafNode_b";

  public static final String FI_ID_FIELD = "fetchInput_id_s";
  public static final String FI_PARENT_ID_FIELD = "fetchInput_parentId_s";
  public static final String FI_CANONICAL_ID_FIELD = "fetchInput_canonicalId_s";
  public static final String FI_AFFINITY_KEY_FIELD = "fetchInput_affinityKey_s";

  /**
   * When false, fetch-input fields are not written, so items read back get an empty field map;
   * metadata is written either way.
   */
  private final boolean indexContentFields;

  public ConnectorStoreItemMapper(ConnectorConfig connectorConfig) {
    this.indexContentFields = connectorConfig.coreProperties().fetchSettings().indexContentFields();
  }

  /**
   * Guava's builder rejects duplicate keys when build() runs, so the fixed column names and the
   * prefixed field and metadata names must stay distinct.
   */
  public Map<String, Object> toMapDocument(String key, ConnectorStoreItem item) {
    ImmutableMap.Builder<String, Object> m = ImmutableMap.builder();
    m.put(ID_FIELD, key);

    checkAndAdd(m, JOB_ID_FIELD, item.getJobId());
    checkAndAdd(m, BLOCK_ID_FIELD, item.getBlockId());
    checkAndAdd(m, STATE_FIELD, item.getState());
    // Fetch-input columns are written only for items with a fetch input, yet fromMapDocument
    // requires the phase, transient and fetch-input id columns, so only items carrying a fetch
    // input round-trip.
    boolean hasFetchInput = item.getFetchInput() != null;

    if (hasFetchInput) {
      checkAndAdd(m, TARGET_PHASE_FIELD, item.getFetchInput().getTargetPhase());
      checkAndAdd(m, SOURCE_PHASE_FIELD, item.getFetchInput().getSourcePhase());
      checkAndAdd(m, IS_TRANSIENT_FIELD, item.getFetchInput().isTransient());
      checkAndAdd(m, IS_LEAF_NODE_FIELD, item.getFetchInput().isLeafNode());
    }

    checkAndAdd(m, CREATED_AT_FIELD, item.getCreatedAt());
    // Creation time is stored twice, as raw epoch millis and as an ISO-8601 string; epoch 0
    // becomes "1970-01-01T00:00:00Z".
    checkAndAdd(m, CREATED_AT_DATE_FIELD, DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(item.getCreatedAt())));
    checkAndAdd(m, MODIFIED_AT_FIELD, item.getModifiedAt());
    // Modification time may be absent; the string is formatted only when it exists, and
    // checkAndAdd then drops the null so neither column appears.
    checkAndAdd(m, MODIFIED_AT_DATE_FIELD, item.getModifiedAt() != null ? DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(item.getModifiedAt())) : null);

    checkAndAdd(m, ERROR_CONDITIONS_FIELD, item.getErrorConditions());
    checkAndAdd(m, SKIP_CONDITIONS_FIELD, item.getSkipConditions());

    if (hasFetchInput) {
      checkAndAdd(m, FI_ID_FIELD, item.getFetchInput().getId());
      checkAndAdd(m, FI_PARENT_ID_FIELD, item.getFetchInput().getParentId());
      checkAndAdd(m, FI_CANONICAL_ID_FIELD, item.getFetchInput().getCanonicalId());
      checkAndAdd(m, FI_AFFINITY_KEY_FIELD, item.getFetchInput().getAffinityKey());
    }

    // Prefix fields and metadata contained in the fetchInput
    if (hasFetchInput) {
      // Each field key is renamed by SolrFieldMapper using its value, falling back to the raw key
      // when no name is returned, so an unmapped "title" becomes "field_title"; Collectors.toMap
      // throws if two keys end up with the same name.
      if(indexContentFields && item.getFetchInput().hasFields()) {
        Map<String, Object> metadata = item.getFetchInput().getFields();
        Map<String, Object> mapped = metadata.entrySet().stream()
            .map(e -> {
              Optional<String> fname = SolrFieldMapper.getFieldName(e.getKey(), e.getValue());
              return new AbstractMap.SimpleEntry<>("field_" + (fname.isPresent() ? fname.get() : e.getKey()), e.getValue());
            })
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        m.putAll(mapped);
      }

      // Metadata is copied regardless of indexContentFields and follows the same renaming under
      // the "meta_" prefix.
      if(item.getFetchInput().hasMetadata()) {
        Map<String, Object> metadata = item.getFetchInput().getMetadata();
        Map<String, Object> mapped = metadata.entrySet().stream()
            .map(e -> {
              Optional<String> fname = SolrFieldMapper.getFieldName(e.getKey(), e.getValue());
              return new AbstractMap.SimpleEntry<>("meta_" + (fname.isPresent() ? fname.get() : e.getKey()), e.getValue());
            })
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

        m.putAll(mapped);
      }
    }
    return m.build();
  }

  private Map<String, Object> toSolrFieldsWithPrefix(String prefix, Map<String, Object> data) {
    return data.entrySet().stream()
        .map(e -> {
          Optional<String> fname = SolrFieldMapper.getFieldName(e.getKey(), e.getValue());
          return new AbstractMap.SimpleEntry<>("meta_" + (fname.isPresent() ? fname.get() : e.getKey()), e.getValue());
        })
        .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
  }

  /**
   * Mutates the given map: every column read is removed, and unrecognised unprefixed keys are left
   * behind. A null document returns null, a missing required column raises RuntimeException, and a
   * value of another boxed type, such as an Integer where a Long is expected, fails its cast.
   */
  public ConnectorStoreItem fromMapDocument(Map<String, Object> document) {
    if(document == null) return null;

    document.remove("_version_"); // internal version field used by solr

    String id = (String) getOrThrow(document, ID_FIELD);

    String jobId = (String) getOrThrow(document, JOB_ID_FIELD);
    // Optional columns default when absent: block id, parent, canonical id and affinity key to
    // null, modification time to 0, condition lists to empty and the leaf flag to false.
    String blockId = (String) document.remove(BLOCK_ID_FIELD);
    String state = (String) getOrThrow(document, STATE_FIELD);
    String targetPhase = (String) getOrThrow(document, TARGET_PHASE_FIELD);
    String sourcePhase = (String) getOrThrow(document, SOURCE_PHASE_FIELD);
    boolean isTransient = (boolean) getOrThrow(document, IS_TRANSIENT_FIELD);
    long createdAt = (long) getOrThrow(document, CREATED_AT_FIELD);
    long modifiedAt = document.containsKey(MODIFIED_AT_FIELD) ? (long)getOrThrow(document, MODIFIED_AT_FIELD) : 0L;

    List<String> errorConditions = document.containsKey(ERROR_CONDITIONS_FIELD) ? (List<String>)getOrThrow(document, ERROR_CONDITIONS_FIELD) : Collections.emptyList();
    List<String> skipConditions = document.containsKey(SKIP_CONDITIONS_FIELD) ? (List<String>) getOrThrow(document, SKIP_CONDITIONS_FIELD) : Collections.emptyList();

    String fetchInputId = (String) getOrThrow(document, FI_ID_FIELD);
    String parentId = (String) document.remove(FI_PARENT_ID_FIELD);
    String canonicalId = (String) document.remove(FI_CANONICAL_ID_FIELD);
    String affinityKey = (String) document.remove(FI_AFFINITY_KEY_FIELD);
    Boolean isLeafNode = document.containsKey(IS_LEAF_NODE_FIELD) ? (boolean) document.remove(IS_LEAF_NODE_FIELD) : false;

    ConnectorStoreItem connectorStoreItem = ConnectorStoreItem.builder(id)
        .withJobId(jobId)
        .withBlockId(blockId)
        .withState(state)
        .withTargetPhase(targetPhase)
        .withIsTransient(isTransient)
        .withErrorConditions(errorConditions)
        .withSkipConditions(skipConditions)
        .withIsLeafNode(isLeafNode)
        .build();

    // The builder chain takes no timestamps, so they are assigned to the item's fields after
    // build.
    connectorStoreItem.createdAt = createdAt;
    connectorStoreItem.modifiedAt = modifiedAt;

    // Runs after all fixed columns are removed; the two prefixes cannot overlap, so each leftover
    // prefixed entry lands in exactly one map.
    Map<String, Object> fields = processEntries(document, "field_");
    Map<String, Object> metadata = processEntries(document, "meta_");
    // Phases and the transient and leaf flags go to both the item and its fetch input, mirroring
    // toMapDocument, which reads them from the fetch input.
    final FetchInput fetchInput = FetchInput.builder(fetchInputId)
        .withMetadata(metadata)
        .withFields(fields)
        .withParentId(parentId)
        .withCanonicalId(canonicalId)
        .withSourcePhase(sourcePhase)
        .withTargetPhase(targetPhase)
        .withIsTransient(isTransient)
        .withAffinityKey(affinityKey)
        .withIsLeafNode(isLeafNode)
        .build();
    // attach the fetch input
    connectorStoreItem.fetchInput = fetchInput;

    return connectorStoreItem;
  }

  // Moves the prefixed entries out of the map, stripping the prefix and restoring the original field names
  private Map<String, Object> processEntries(Map<String, Object> map, String fieldPrefix ) {
    Map<String, Object> response = new HashMap<>();
    for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, Object> entry = it.next();
      if (entry.getKey().startsWith(fieldPrefix)) {
        String fieldname = entry.getKey();
        // replaceFirst takes a regex, but neither prefix used here has special characters and
        // startsWith puts the match at the start; "meta_author" becomes "author" before
        // SolrFieldMapper restores the original name.
        fieldname = fieldname.replaceFirst(fieldPrefix, "");
        fieldname = SolrFieldMapper.getOrigFieldName(fieldname, entry.getValue());
        response.put(fieldname, entry.getValue());
        // Removing through the iterator lets the caller's map shrink during iteration without
        // ConcurrentModificationException.
        it.remove();
      }
    }

    return response;
  }

  /**
   * ImmutableMap.Builder rejects null values, so nulls are skipped here rather than stored.
   */
  private void checkAndAdd(ImmutableMap.Builder<String, Object> builder, String fieldName, Object value) {
    if (value != null) {
      builder.put(fieldName, value);
    }
  }

  // Removes the field from the map, failing when it is missing
  private Object getOrThrow(Map<String, Object> map, String fieldName) {
    // The key is removed before the null check, so a key mapped to null is gone when the exception
    // is thrown, and the message lists only the remaining entries.
    Object response = map.remove(fieldName);

    if (response != null) return response;
    throw new RuntimeException(String.format("Missing [%s] field in Solr stored item: %s", fieldName, map.toString()));
  }
}
