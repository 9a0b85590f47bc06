/*
 * Builds a parsing component for a parser configuration id. The constructor keeps a provider of
 * the configuration store and a component factory. Each lookup fetches the store from the
 * provider, reads the item and hands its configuration to the factory. When debug logging is on,
 * construction also logs a description of the store's contents.
 */
package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Parsers {
    private static final Logger LOG = LoggerFactory.getLogger(Parsers.class);

    private final Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider;
    private final ParsingComponent.ParsingComponentFactory parsingComponentFactory;

    @Inject
    public Parsers(Provider<ItemReadWriteStore<ParserConfig>> parserStoreProvider,
                   ParsingComponent.ParsingComponentFactory parsingComponentFactory) {
        this.parserStoreProvider = parserStoreProvider;
        this.parsingComponentFactory = parsingComponentFactory;
        // Guarded because building the description fetches the store and reads all of its
        // configurations.
        if (LOG.isDebugEnabled()){
            LOG.debug(ParsersUtility.describeParserStoreProvider(this.parserStoreProvider));
        }
    }

    public ParsingComponent getParsingComponent(final String id) {

        final ItemReadStore.ItemAndVersion<ParserConfig> parsingConfigItem = parserStoreProvider.get().getItem(id);

        if (parsingConfigItem.isPresent()) {
            return parsingComponentFactory.create(parsingConfigItem.get());
        } else {
            throw new RuntimeException("No such parsing configuration: " + id);
        }
    }

}
