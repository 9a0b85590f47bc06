/*
 * Writes debug log lines recording which parser stage found which media type for a resource,
 * alongside the media type that was first supplied. The public methods only shape their arguments,
 * and each passes through log, which reads the resource name and initial content type from the
 * context.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParserContextLoggingUtility {

    private static final Logger LOG = LoggerFactory.getLogger(ParserContextLoggingUtility.class);

    static void log(ParserContext parserContext, String discoveredMediaType, String matchedParserStageName, String matchedParserStageInstanceId) {
        String resourceName = parserContext.getResourceName();

        // Reads the "_initial" copy set by setInitialContentType, not the current content type,
        // and defaults to "application/octet-stream".
        String providedMediaType = parserContext.getFirstOrDefault(ParserContext.initial(ParserContext.CONTENT_TYPE), "application/octet-stream", String.class);

        LOG.debug("The resource [{}] with provided mediaType [{}] was discovered to really have mediaType [{}] inside stage [{}] with stage id [{}]", resourceName, providedMediaType, discoveredMediaType, matchedParserStageName, matchedParserStageInstanceId);
    }

    public static void logParserHistoryApplicationType(ParserContext parserContext, String mediaType, Class parsingConcernClazz, ParserStageConfig parserConfig) {
        // Prefixes the subtype with "application/", so "zip" becomes "application/zip".
        String applicationMediaType = String.format("%s/%s", "application", mediaType);
        log(parserContext, applicationMediaType, parsingConcernClazz.getName(), String.format("parserStageConfigId-%s", parserConfig.getId()));
    }

    public static void logParserHistoryAnyType(ParserContext parserContext, String mediaType, Class parsingConcernClazz, ParserConfig parserConfig) {
        log(parserContext, mediaType, parsingConcernClazz.getName(), String.format("parserConfigId-%s", parserConfig.getId()));
    }

    public static void logParserHistoryAnyType(ParserContext parserContext, String mediaType, Class parsingConcernClazz, ParserStageConfig parserConfig) {
        log(parserContext, mediaType, parsingConcernClazz.getName(), String.format("parserStageConfigId-%s", parserConfig.getId()));
    }

}
