/*
 * Parses one field of each incoming document with a configured parser and emits one new document
 * per parsed item. init must run before process, because it looks up parsingComponent from the
 * configured parser ID. For each message the source field is turned into a byte stream, and a
 * content type and resource name are picked for the parser. The success callback then builds each
 * emitted document from inherited fields, optional parser metadata and a fresh child context, and
 * sends it to the output. The error callback rethrows, which stops processing of that message.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse2;

import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.parse2.ParsingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.AbstractParsingStage;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@AutoDiscover(type = "field-parser")
public class ParsingStage extends IndexStage<ParsingConfig> {
    private final Parsers parsers;
    /**
     * Not final because it is assigned in init; it stays null until init runs.
     */
    private ParsingComponent parsingComponent;

    @Inject
    protected ParsingStage(@Assisted StageAssistFactoryParams params, Parsers parsers) {
        super(params);
        this.parsers = parsers;
    }

    @Override
    public void init() {
        super.init();
        // The parser is resolved once per stage instance and then reused for every message.
        this.parsingComponent = parsers.getParsingComponent(getConfiguration().getParserId());
    }

    @Override
    public void process(PipelineDocument message, Context context, StageOutput<PipelineDocument> output) throws Exception {
        Object sourceAsObject = message.getFirstFieldValue(getConfiguration().getSourceField());
        byte[] sourceAsBytes = AbstractParsingStage.getSourceBytes(sourceAsObject, getConfiguration());
        InputStream sourceAsStream = new ByteArrayInputStream(sourceAsBytes);
        ParserContext parserContext = new DefaultParserContext();
        // The content type is set before parsing so the parser can use it to interpret the bytes.
        String sourceContentType = getSourceContentType(sourceAsObject, context, getConfiguration());
        parserContext.setContentType(sourceContentType);
        // The message ID becomes the resource name, and each emitted document's ID is later
        // derived from it through getAbsoluteResourceName.
        parserContext.setResourceName(message.getId());
        parsingComponent.parse(
            sourceAsStream,
            parserContext,
            (doc, ctx) -> {
                AbstractParsingStage.addInheritedFields(getConfiguration(), message, doc);
                // Each emitted document gets its own child context, so parser context values are
                // copied into that child rather than into the parent's context.
                Context childContext = context.newChildContext();

                if (getConfiguration().isIncludeMetadata()) {
                    // Each value of a multi-valued metadata entry is added separately under a key
                    // built by metadataKey with the "parser" prefix.
                    ctx.forEachNonInternal((k, vs) -> vs.forEach(v -> doc.addField(PipelineDocument.metadataKey("parser", k), v)));
                }

                copyParserContextToContext(ctx, childContext);
                // This overwrites any ID copied from the parent, and parentId_s keeps the link
                // back to the source message.
                doc.setId(ctx.getAbsoluteResourceName());
                doc.setField("parentId_s", message.getId());
                output.send(doc, childContext);
            },
            (err, ctx) -> {
                // Throwables.propagate rethrows unchecked errors as they are and wraps checked
                // ones in a RuntimeException, so the callback can throw.
                throw Throwables.propagate(err);
            },
              false
        );
    }

    /**
     * Precedence is the request's "requestContentType" context entry, then a non-empty configured
     * type, then a guess from the value's Java type. For example, a String source with neither of
     * the first two set yields "text/plain".
     */
    static String getSourceContentType(Object sourceObject, Context context, ParsingConfig config) {
        if (context.containsKey("requestContentType")) {
            return context.getString("requestContentType");
        } else if (StringUtils.isNotEmpty(config.getSourceContentType())) {
            // a custom content type was provided in the config
            return config.getSourceContentType();
        } else if (sourceObject instanceof String) {
            return "text/plain";
        } else {
            return "application/octet-stream";
        }
    }

    /**
     * Entries are copied one value at a time, so a key with several values is put once per value
     * under the same key.
     */
    static void copyParserContextToContext(ParserContext source, Context target) {
        source.forEachNonInternal((k, vs) -> vs.forEach(v -> target.put(k, v)));
    }
}
