/*
 * Turns a connector's datasource configuration into the Fusion fields that tag indexed content.
 * These fields are produced either as header entries, where each value is a one-element list, or
 * as fields added directly to a PipelineDocument. The header form always carries the four
 * datasource fields and adds the id field when one is given. It can also add one more header
 * holding a JSON object of extra content fields, whose keys may be renamed through
 * SolrFieldMapper. The methods share only static constants, a logger and a Jackson mapper.
 */
package com.ixsadex.fusion.service.connectors.job.helpers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.datastore.SolrFieldMapper;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionFieldsHelper {

  private static final Logger logger = LoggerFactory.getLogger(FusionFieldsHelper.class);
  private static final ObjectMapper mapper = new ObjectMapper();

  public static final String ABSOLUTE_RESOURCE_NAME = "absolute_resource_name";

  private static final String LW_PREFIX = "_lw_";
  public static final String DATA_SOURCE_FIELD = LW_PREFIX + "data_source_s";
  private static final String BATCH_ID_FIELD = LW_PREFIX + "batch_id_s";
  private static final String DATA_SOURCE_TYPE_FIELD = LW_PREFIX + "data_source_type_s";
  private static final String DATA_SOURCE_PIPELINE_FIELD = LW_PREFIX + "data_source_pipeline_s";
  private static final String DATA_SOURCE_COLLECTION_FIELD = LW_PREFIX + "data_source_collection_s";
  private static final String LW_PARSER_ABSOLUTE_RESOURCE_NAME = LW_PREFIX + "parser_" + ABSOLUTE_RESOURCE_NAME;

  public static final JavaUnicodeEscaper HEADER_UNICODE_ESCAPER = JavaUnicodeEscaper.outsideOf(0, 0x7f);

  /**
   * Builds the headers carrying the datasource fields and, if given, the id field.
   */
  public static Map<String, List<String>> buildFusionFieldHeaders(final ConnectorConfig dataSourceConf, final String idField) {
    // Each key is the prefix fusion-pc-field_ followed by a field name, so the field
    // _lw_data_source_s yields the header fusion-pc-field__lw_data_source_s with a double
    // underscore.
    ImmutableMap.Builder<String, List<String>> fields = ImmutableMap.<String, List<String>>builder()
        .put("fusion-pc-field__lw_data_source_s", Collections.singletonList(dataSourceConf.id()))
        .put("fusion-pc-field__lw_data_source_type_s", Collections.singletonList(dataSourceConf.type()))
        .put("fusion-pc-field__lw_data_source_pipeline_s", Collections.singletonList(dataSourceConf.pipelineId()))
        .put("fusion-pc-field__lw_data_source_collection_s", Collections.singletonList(dataSourceConf.collectionId()));

    if (!Strings.isNullOrEmpty(idField)) {
      fields.put("fusion-pc-id-field", Collections.singletonList(idField)).build();
    }

    return fields.build();
  }

  public static Map<String, List<String>> buildFusionFieldHeaders(
      final ConnectorConfig dataSourceConf, final String idField, final Map<String, Object> fields
      ) {
    Map<String, List<String>> headers = Maps.newHashMap();
    // The immutable datasource headers are copied into a mutable HashMap so the content-fields
    // header can be added to them.
    headers.putAll(buildFusionFieldHeaders(dataSourceConf, idField));
    if (fields != null) {
      // Any failure, including a duplicate key after renaming, is logged and the content-fields
      // header is left out, while the datasource headers are still returned.
      try {
        final Map<String, Object> updatedFields = addSuffixes(fields);
        final String contentFieldsJson = HEADER_UNICODE_ESCAPER.translate(mapper.writeValueAsString(updatedFields));
        headers.put("fusion-pc-field_content-fields", Arrays.asList(contentFieldsJson));
      } catch (Exception e) { // log and swallow any serialization failure
        logger.warn(String.format("Can not serialize fields: %s", fields), e);
      }
    }
    return headers;
  }

  /**
   * Renames each key to the name SolrFieldMapper returns for that key and its value, or keeps the
   * key when it returns empty; values are unchanged. If two keys end up with the same name,
   * Collectors.toMap throws IllegalStateException, which the caller catches.
   */
  private static Map<String, Object> addSuffixes(Map<String, Object> map) {
    return map
        .entrySet()
        .stream()
        .collect(Collectors.toMap(
            entry -> {
              Optional<String> fieldName = SolrFieldMapper.getFieldName(entry.getKey(), map.get(entry.getKey()));
              if (fieldName.isPresent()) {
                return fieldName.get();
              } else {
                return entry.getKey();
              }
            },
            entry -> map.get(entry.getKey())));
  }

  public static void setFusionFields(PipelineDocument doc, ConnectorConfig dataSourceConf) {
    doc.addField(DATA_SOURCE_FIELD, dataSourceConf.id());
    doc.addField(DATA_SOURCE_TYPE_FIELD, dataSourceConf.type());
    doc.addField(DATA_SOURCE_PIPELINE_FIELD, dataSourceConf.pipelineId());
    doc.addField(DATA_SOURCE_COLLECTION_FIELD, dataSourceConf.collectionId());
  }
}
