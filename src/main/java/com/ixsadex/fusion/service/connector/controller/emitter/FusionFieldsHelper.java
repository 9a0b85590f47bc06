/*
 * Builds the "_lw_"-prefixed data-source fields that tag connector output with the connector's id,
 * type, pipeline and collection. They are produced either as request headers named
 * "fusion-pc-field_<field>" or as fields added straight to a PipelineDocument. The two-argument
 * header builder gives the fixed config headers plus an optional id-field header. The
 * three-argument one copies those into a mutable map and layers caller-supplied field values on
 * top, so the emitters send the same identifying data whichever transport they use.
 */
package com.ixsadex.fusion.service.connector.controller.emitter;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.fusion.connector.datastore.ignite.SolrFieldMapper;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FusionFieldsHelper {
    private static final String LW_PREFIX = "_lw_";

    private static final String BATCH_ID_FIELD = LW_PREFIX + "batch_id_s";
    public static final String DATA_SOURCE_FIELD = LW_PREFIX + "data_source_s"; //_lw_data_source_s
    private static final String DATA_SOURCE_TYPE_FIELD = LW_PREFIX + "data_source_type_s";
    private static final String DATA_SOURCE_PIPELINE_FIELD = LW_PREFIX + "data_source_pipeline_s";
    private static final String DATA_SOURCE_COLLECTION_FIELD = LW_PREFIX + "data_source_collection_s";

    public static final String ABSOLUTE_RESOURCE_NAME = "absolute_resource_name";
    private static final String LW_PARSER_ABSOLUTE_RESOURCE_NAME = LW_PREFIX + "parser_" + ABSOLUTE_RESOURCE_NAME;

    /**
     * Each header value is a one-element list holding the config value; for example a connector id
     * of "web1" gives "fusion-pc-field__lw_data_source_s" -> ["web1"].
     */
    public static Map<String, List<String>> buildFusionFieldHeaders(ConnectorConfig config, String idField) {
        ImmutableMap.Builder<String, List<String>> fields = ImmutableMap.builder();

        fields.put(
                "fusion-pc-field" + "_" + DATA_SOURCE_FIELD,
                Arrays.asList(config.getId()))
                .put("fusion-pc-field" + "_" + DATA_SOURCE_TYPE_FIELD,
                        Arrays.asList(config.getType()))
                .put("fusion-pc-field" + "_" + DATA_SOURCE_PIPELINE_FIELD,
                        Arrays.asList(config.getPipelineId()))
                .put("fusion-pc-field" + "_" + DATA_SOURCE_COLLECTION_FIELD,
                        Arrays.asList(config.getCollectionId()));
        // The id-field header is added only for a non-null, non-empty name; the emitters pass
        // ABSOLUTE_RESOURCE_NAME here.
        if (!Strings.isNullOrEmpty(idField)) {
            fields.put("fusion-pc-id-field", Arrays.asList(idField)).build();
        }

        return fields.build();
    }

    public static Map<String, List<String>> buildFusionFieldHeaders(ConnectorConfig config, String idField, Map<String, Object> fields) {

        Map<String, List<String>> headers = Maps.newHashMap();
        // Starts from the fixed config headers in a HashMap so that later puts can overwrite them:
        // a caller field whose header name equals one of them replaces that value.
        headers.putAll(buildFusionFieldHeaders(config, idField));

        if (fields != null) {
            for (String field : fields.keySet()) {
                // Entries with a null value produce no header at all.
                if (fields.get(field) != null) {
                    String fieldName = SolrFieldMapper.getFieldName(field, fields.get(field));
                    Object fieldValObj = fields.get(field);
                    List<String> fieldVals = Lists.newArrayList();
                    // List values are stringified element by element, so [1, 2] becomes ["1",
                    // "2"]; any other value becomes a one-element list via String.valueOf.
                    if (fieldValObj instanceof List) {
                        ((List) fieldValObj).forEach((obj) -> fieldVals.add(String.valueOf(obj)));
                    } else {
                        fieldVals.add(String.valueOf(fieldValObj));
                    }
                    // When SolrFieldMapper yields no name the raw key is used in the header name,
                    // otherwise the mapped name is used.
                    if (fieldName == null) {
                        headers.put("fusion-pc-field" + "_" + field, fieldVals);
                    } else {
                        headers.put("fusion-pc-field" + "_" + fieldName, fieldVals);
                    }
                }
            }
        }

        return headers;
    }

    /**
     * Same four config values as the headers, but stored as document fields under the "_lw_" names
     * without the header prefix.
     */
    public static void setFusionFields(PipelineDocument document, ConnectorConfig config) {
        document.addField(DATA_SOURCE_FIELD, config.getId());
        document.addField(DATA_SOURCE_TYPE_FIELD, config.getType());
        document.addField(DATA_SOURCE_PIPELINE_FIELD, config.getPipelineId());
        document.addField(DATA_SOURCE_COLLECTION_FIELD, config.getCollectionId());
    }
}
