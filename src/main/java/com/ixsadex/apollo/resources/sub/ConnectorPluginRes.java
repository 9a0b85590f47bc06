/*
 * Converts plugin info protobufs from the connectors API into immutable maps for REST output. Each
 * plugin's schema, stored as a JSON string, is read into RootSchemaType by the shared Jackson
 * mapper and placed beside the plugin id, its type under the key "name", and its plugin and SDK
 * versions. processPluginInfos applies this to each entry of an InfosRes in order.
 */
package com.ixsadex.apollo.resources.sub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.schema.types.RootSchemaType;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorPluginRes {
    private static final Logger logger = LogManager.getLogger(ConnectorPluginRes.class);

    private final ObjectMapper mapper;

    public ConnectorPluginRes(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public List<Map<String, Object>> processPluginInfos(ApiProtos.InfosRes response) {
        return response.getPluginInfoList().stream()
                .map(this::processPluginInfo)
                .collect(Collectors.toList());
    }

    /**
     * One unparseable schema throws a RuntimeException, failing the whole processPluginInfos list.
     */
    public Map<String, Object> processPluginInfo(CommonProtos.PluginInfo pluginInfo) {
        RootSchemaType schema;
        try {
            schema = mapper.readValue(pluginInfo.getSchema(), RootSchemaType.class);
        } catch (IOException e) {
            logger.info("Problem serializing schema for name: {}", pluginInfo.getType());
            throw new RuntimeException(e);
        }

        // ImmutableMap.Builder rejects nulls, but protobuf string getters return defaults rather
        // than null.
        return ImmutableMap.<String, Object>builder()
                .put("id", pluginInfo.getId())
                .put("name", pluginInfo.getType())
                .put("pluginVersion", pluginInfo.getPluginVersion())
                .put("sdkVersion", pluginInfo.getSdkVersion())
                .put("schema", schema)
                .build();
    }
}
