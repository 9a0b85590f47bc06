/*
 * Builds runtime parsers from stage configs. It looks up a provider by the config's type string in
 * an injected map, gets a parser from it, calls init with the config and wraps the result in
 * DefaultRuntimeParser with a metric registry. It also reports the known types and resolves each
 * type's stage config class from the parser's generic type argument.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.reflect.TypeToken;
import com.google.inject.Provider;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default {@link ParserFactory} implementation
 */
public class DefaultParserFactory implements ParserFactory {
    private final Map<String, Provider<Parser>> parserProviderMap;
    private final MetricRegistry defaultMetricRegistry;


    @Inject
    public DefaultParserFactory(Map<String, Provider<Parser>> parserProviderMap, MetricRegistry metricRegistry) {
        // Lookups and getParserTypes work on this immutable copy, so the returned key set cannot
        // be modified.
        this.parserProviderMap = ImmutableMap.copyOf(parserProviderMap);
        this.defaultMetricRegistry = metricRegistry;
    }

    @Override
    public RuntimeParser create(ParserStageConfig parserStageConfig) {
        // Uses the registry injected at construction.
        return create(parserStageConfig, defaultMetricRegistry);
    }

    @Override
    public RuntimeParser create(ParserStageConfig parserStageConfig, MetricRegistry metricRegistry) {
        Provider<Parser> parserProvider = parserProviderMap.get(parserStageConfig.getType());
        if (parserProvider == null) {
            // A type with no binding fails here rather than returning null.
            throw new IllegalArgumentException("Unknown parser type '" + parserStageConfig.getType() + "'");
        }

        Parser<ParserStageConfig> parser = parserProvider.get();
        // init runs before wrapping, so the runtime parser only ever delegates to an initialised
        // parser.
        parser.init(parserStageConfig);
        return DefaultRuntimeParser.create(parser, parserStageConfig, metricRegistry);
    }

    @Override
    public Set<String> getParserTypes() {
        return parserProviderMap.keySet();
    }

    @Override
    public Class<? extends ParserStageConfig> getConfigClass(String type) {
        Provider<?> provider = parserProviderMap.get(type);
        // A parser is obtained from the provider only to read its runtime class.
        Class<? extends Parser> parserClass = (Class<? extends Parser>) provider.get().getClass();
        Class<? extends ParserStageConfig> parserConfigClass = getConfigClass(parserClass);
        return parserConfigClass;
    }

    /**
     * Example: XmlParser implements Parser<XmlParserStageConfig>, so resolving Parser's first type
     * parameter against it gives XmlParserStageConfig.class.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends ParserStageConfig> getConfigClass(Class<? extends Parser> clazz) {
        // The cast below is acceptable because we know that clazz extends Parser so at least the Parser's
        // type parameter must be the stage config (so the type can't be a primitive)
        return cast(TypeToken.of(clazz).resolveType(Parser.class.getTypeParameters()[0]).getRawType());
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> cast(Class<?> foo) {
        return (Class<? extends T>) foo;
    }
}
