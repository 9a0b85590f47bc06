package com.ixsadex.apollo.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.connectors.responses.ConnectorInfoResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains helper methods for translating V4 data-source(connector config) responses to V3 data-sources responses.
 * Also translates V3 data-source requests to V4 connector config requests.
 */
public class V4Helper {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Translate a V3 data-source request body to a V4 connector config request body. Works on the parsed JSON map.
     * @param requestBody V3 data-source request body
     * @return V4 connector config request body
     */
    public static String datasourceRequestToConfigRequest(String requestBody) throws IOException {
        // Parsed into a mutable HashMap so keys can be renamed in place before the body is written
        // back out.
        final Map<String, Object> connectorConfig = objectMapper.readValue(requestBody, objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

        // Without a "pipeline" field there is nothing to convert.
        if (connectorConfig.get("pipeline") == null) {
            // The body is returned unchanged, so "collection" stays inside "properties" in this
            // case.
            return requestBody;
        }

        // Renames the V3 key to the V4 key; the value is carried over as is.
        connectorConfig.put("pipelineId", connectorConfig.remove("pipeline"));
        connectorConfig.put("timeoutProperties", connectorConfig.remove("timeoutProperties"));
        // When "pipeline" is set, "properties" must be a JSON object, because "collection" is
        // moved out of it into the top-level "collectionId".
        final Map<String, Object> props = (Map<String, Object>)connectorConfig.get("properties");
        connectorConfig.put("collectionId", props.remove("collection"));

        return objectMapper.writeValueAsString(connectorConfig);
    }

    /**
     * Translates the V4 Connector config to a V3 data source
     * @param configuration the V4 connector config
     * @return the configuration
     */
    public static Map<String, Object> v4ConnectorConfigToDataSource(final Map<String, Object> configuration ) {
        // Renames keys in the given map itself and returns that same map; "properties" must be
        // present as a map.
        Map<String, Object> prop = (Map<String, Object>) (configuration.get("properties"));
        configuration.put("pipeline", configuration.remove("pipelineId"));
        prop.put("collection", configuration.remove("collectionId"));
        // "type" is kept, and "connector" holds a copy of its value for V3 clients.
        configuration.put("connector", configuration.get("type"));
        return configuration;
    }

    /**
     * Translates a V4 ConnectorInfoResult to a V3 DataSourceSchema
     * @param infoResponse the response object from the V4 API containing the connectorInfoResult
     */
    public static Map<String, Object> v4InfoResponseToDataSourceSchema(final ConnectorInfoResponse infoResponse) {
        final Map<String, Object> properties = infoResponse.getSchema().getProperties();
        properties.put("type_description",  ImmutableMap.<String, Object>builder()
                .put("type", "string")
                .put("title", "Type Description")
                .put("default", infoResponse.getSchema().getDescription())
                .put("hints", Arrays.asList("hidden", "readonly"))
                .build());

        properties.put("category",  ImmutableMap.<String, Object>builder()
                .put("type", "string")
                .put("title", "Category")
                .put("default", infoResponse.getSchema().getCategory())
                .put("hints", Arrays.asList("hidden", "readonly"))
                .build());


        // "categoryPriority" is always 1, and "required" and "properties" are rewritten from V4 to
        // V3 key names.
        return ImmutableMap.<String, Object>builder()
                .put("type", "object")
                .put("title", infoResponse.getSchema().getTitle())
                .put("description", infoResponse.getSchema().getDescription())
                .put("required", updateRequiredFields(infoResponse.getSchema().getRequired()))
                .put("properties", updateProperties(properties))
                .put("category", infoResponse.getSchema().getCategory())
                .put("categoryPriority", 1)
                .build();
    }

    /**
     * Works on a shallow copy, so the incoming map keeps its "pipelineId" and "collectionId" keys.
     * When a key is absent, the renamed entry holds null.
     */
    private static Map<String, Object> updateProperties(Map<String, Object> properties) {
        Map<String, Object> v3Properties = new HashMap<String, Object>(properties);
        v3Properties.put("pipeline", v3Properties.remove("pipelineId"));
        v3Properties.put("collection", v3Properties.remove("collectionId"));

        // Connector type property, marked as hidden
        Map<String, Object> connector = ImmutableMap.<String, Object>builder()
                .put("title", "Connector Type")
                .put("description", "Connector type.")
                .put("minLength", 1)
                .put("type", "string")
                .put("hints", ImmutableList.builder()
                        .add("hidden")
                        .build())
                .build();

        v3Properties.put("connector", connector);
        return v3Properties;
    }

    /**
     * remove(Object) drops the "pipelineId" string, not an index. "pipeline" is always appended,
     * whether or not "pipelineId" was listed.
     */
    private static List<String> updateRequiredFields(List<String> required) {
        List<String> v3Required = new ArrayList<>(required);
        v3Required.remove("pipelineId");
        v3Required.add("pipeline");
        return v3Required;
    }

}
