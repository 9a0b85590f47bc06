/*
 * At startup, makes sure the default parser with id "_system" exists and is linked into the
 * "_shared" group. The config comes from the bundled parsers.json resource, keyed by parser id.
 * The entity is created only when a lookup answers 404. An "already exists" error on create is
 * treated as success, and any other REST error stops the method before linking.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class DefaultParserRegistrar {
    public static final String DEFAULT_PARSER_ID = "_system";

    private static final Logger LOG = LoggerFactory.getLogger(DefaultParserRegistrar.class);

    private final Supplier<Map<String, ParserConfig>> templateProvider;

    @Inject
    DefaultParserRegistrar(ConfigResourceLoaderFactory resourceLoaderFactory) {
        // The supplier is read in init, not here.
        this.templateProvider = resourceLoaderFactory.loadConfigsFromResource("default-configs/parsers.json", ParserConfig.class, getClass().getClassLoader());
    }

    @WhenReady
    public void init(ParserClientResource parserClientResource, LinkManager linkManager) {
        // A null result means the resource has no entry for the default id, which is only logged.
        final ParserConfig defaultConfig = templateProvider.get().get(DEFAULT_PARSER_ID);
        if (defaultConfig != null) {
            try {
                if (!parserExists(parserClientResource, DEFAULT_PARSER_ID)) {
                    parserClientResource.createEntity(defaultConfig);
                }
            } catch (RESTError restError) {
                // ResourceAlreadyExists, for example when the entity appeared between the check
                // and the create, falls through to linking like a normal create.
                if (!restError.getErrorType().equals(Errors.ResourceAlreadyExists)) {
                    LOG.warn("Could not create the 'default' parser", restError);
                    // Returning here skips the group link.
                    return;
                }
                LOG.debug("Not creating 'default' parser, already exists");
            }
            // Runs on every successful start, whether the parser was just created or already
            // existed.
            linkManager.addLinkIfNotExists(FusionResource.parser(DEFAULT_PARSER_ID), FusionResource.group("_shared"), LinkType.IsPartOf);
        } else {
            LOG.warn("Could not load default parser in order to create it");
        }

    }

    /**
     * Only a 404 means the entity is absent; any other status is rethrown to init, where it is
     * logged and linking is skipped.
     */
    static boolean parserExists(ParserClientResource parserClientResource, String id) throws RESTError {
        try {
            parserClientResource.getEntity(id);
            return true;
        } catch (RESTError restError) {
            if (restError.getHttpStatus() == 404) {
                return false;
            }
            throw restError;
        }
    }
}
