/*
 * Turns a raw parser configuration map into a Provider of an optional ParsingComponent. The map is
 * converted to a ParserConfig with Jackson, and the component is created once, eagerly, by the
 * injected factory. The returned Provider then hands out that same instance on every call. A null
 * map gives a Provider of an empty Optional, so callers can handle a missing parser without null
 * checks.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.plugin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Provider;

public class PluginParsingComponentProvider {

    private final ParsingComponent.ParsingComponentFactory parsingComponentFactory;
    private final ObjectMapper objectMapper;

    @Inject
    public PluginParsingComponentProvider(
            final ParsingComponent.ParsingComponentFactory parsingComponentFactory,
            final ObjectMapper objectMapper) {
        this.parsingComponentFactory = parsingComponentFactory;
        this.objectMapper = objectMapper;
    }

    public Provider<Optional<ParsingComponent>> build(Map<String, Object> parserConfigMap) {
        if (parserConfigMap == null) {
            return () -> Optional.empty();
        }
        final ParserConfig parserConfig;
        try {
            // Unchecked exceptions, such as the IllegalArgumentException that convertValue throws
            // on bad input, are rethrown unchanged; any other exception is wrapped in a
            // RuntimeException.
            parserConfig = objectMapper.convertValue(parserConfigMap, new TypeReference<ParserConfig>() {
            });
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        final ParsingComponent parsingComponent = parsingComponentFactory.create(parserConfig);
        return () -> Optional.of(parsingComponent);
    }
}
