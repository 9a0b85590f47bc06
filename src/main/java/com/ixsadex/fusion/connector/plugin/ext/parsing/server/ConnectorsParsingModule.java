/*
 * Extends the plugin parsing module with a store for parser configurations. ItemReadWriteStore of
 * ParserConfig is bound to ConnectorsParsingStore as an eager singleton, and this binding is made
 * before the inherited bindings are added.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.server;

import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingModule;

public class ConnectorsParsingModule extends PluginParsingModule {

    @Override
    protected void configure() {
        bind(new TypeLiteral<ItemReadWriteStore<ParserConfig>>() {})
                .to(ConnectorsParsingStore.class).asEagerSingleton();

        super.configure();
    }

}
