/*
 * Looks up a stored ParserConfig by id and returns it as a plain String-to-Object map, the form
 * that PluginParsingComponentProvider.build accepts. The HashMap type is built once in the
 * constructor and reused for every conversion.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class ConnectorsParserConfigFactory {

    private final ConnectorsParsingStore parsingStore;
    private final ObjectMapper objectMapper;
    private final MapType mapType;

    @Inject
    public ConnectorsParserConfigFactory(final ConnectorsParsingStore parsingStore,
                                         final ObjectMapper objectMapper) {
        this.parsingStore = parsingStore;

        this.mapType = objectMapper.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class);
        this.objectMapper = objectMapper;
    }

    public Map<String, Object> get (String parserId) {
        ItemReadStore.ItemAndVersion<ParserConfig> parserConfigItem = parsingStore.getItem(parserId);
        // The config goes through a Jackson round trip, so the map holds what the shared mapper
        // serializes.
        return objectMapper.convertValue(parserConfigItem.get(), mapType);
    }
}
