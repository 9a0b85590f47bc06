/*
 * Wraps a Parser together with its stage config, id and type. Each call puts the parser id and
 * type, and for parse the resource name, into the logging MDC and removes them in a finally block.
 * parse times the delegate call, records id, type, depth and a reset record number on the context,
 * and emits through a prefixing wrapper. When the delegate throws IOException, the rest of the
 * input is drained and counted, an error meter is marked, and the configured error handling gets
 * the exception before false is returned.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Strings;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.OutputFieldPrefixingEmitterWrapper;
import com.ixsadex.apollo.pipeline.parse.api.Parser;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.input.CountingInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class DefaultRuntimeParser implements RuntimeParser {
    /**
     * Log output is filed under the Parser interface's category rather than this class.
     */
    private final static Logger LOG = LoggerFactory.getLogger(Parser.class);

    private final String id;
    private final String type;
    private final Parser delegateParser;
    private final ParserStageConfig delegateConfig;
    /**
     * For type xml and id products, the view's prefix is parser.xml.products.
     */
    private final MetricRegistry metricRegistry;

    //creates instance of parser that carries additional metadata (such as id/type) along
    //with delegating all implementation to the parser
    private DefaultRuntimeParser(Parser delegateParser, ParserStageConfig delegateConfig, MetricRegistry metricRegistry) {
        this.id = delegateConfig.getId();
        this.type = delegateConfig.getType();
        this.delegateParser = delegateParser;
        this.delegateConfig = delegateConfig;
        //prefix all metrics reported through this parser with parser.parserType.parserId
        this.metricRegistry = new MetricRegistryView(metricRegistry, MetricRegistry.name("parser", type, id));
    }

    public static <T extends ParserStageConfig> RuntimeParser create(Parser<T> delegateParser, T delegateConfig, MetricRegistry metricRegistry) {
        return new DefaultRuntimeParser(delegateParser, delegateConfig, metricRegistry);
    }

    @Override
    public boolean isParseable(byte[] peek, ParserContext context) {
        //ensure that we pass id/type for logging once we go into delegate parser
        MDC.put("parserId", this.id);
        MDC.put("parserType", this.type);
        try {
            return this.delegateParser.isParseable(peek, context, delegateConfig);
        } finally {
            MDC.remove("parserId");
            MDC.remove("parserType");
        }
    }

    @Override
    public boolean parse(InputStream inputStream, ParserContext context, Emitter emitter) throws IOException {
        // The timer is stopped in the finally block, so failed parses are timed as well.
        Timer.Context timer = metricRegistry.timer("parse").time();

        IOException parsingException = null;
        boolean parsed;
        //wrapper that prefixes all output field names with the configured prefix
        OutputFieldPrefixingEmitterWrapper wrapper =
                new OutputFieldPrefixingEmitterWrapper(delegateConfig.getOutputFieldPrefix(), emitter);

        final String resourceName = context.getResourceName();
        // resourceName is put only when it is non-empty, and the cleanup below mirrors that test.
        final boolean resourceNameIsPresent = ! Strings.isNullOrEmpty(resourceName);

        try {
            //ensure that we pass id/type for logging once we go into delegate parser
            MDC.put("parserId", this.id);
            MDC.put("parserType", this.type);
            if (resourceNameIsPresent) {
                MDC.put("resourceName", context.getResourceName());
            }


            // id and type are set before the delegate runs, so downstream consumers of the context
            // can see which parser produced the records.
            context.add("id", delegateConfig.getId());
            context.add("type", delegateConfig.getType());
            // Depth is raised before the delegate call and lowered in the finally block, so it is
            // restored whether parsing succeeds or throws.
            context.incrementDepth();
            // Restarts record numbering for each parse call; delegates such as XmlParser advance
            // it once per emitted document.
            context.resetRecordNumber();
            parsed = this.delegateParser.parse(inputStream, context, this.delegateConfig, wrapper);
        } catch (IOException e) {
            parsed = false;
            parsingException = e;
        } finally {
            timer.stop();
            context.decrementDepth();
            MDC.remove("parserId");
            MDC.remove("parserType");
            if (resourceNameIsPresent) {
                MDC.remove("resourceName");
            }
        }

        if (parsingException != null) {
            //drain the rest of the input stream
            try {
                // Reads the remaining bytes one at a time to end of stream; the count shows how
                // much input was left unread when parsing failed.
                CountingInputStream countingStream = new CountingInputStream(inputStream);
                while (countingStream.read() != -1);
                LOG.warn("Parsing failed for input [{}] -- drained {} remaining bytes.", context.getAbsoluteResourceName(),
                        countingStream.getByteCount());
            } catch (IOException e) {
                // Any IOException while draining lands here, including one from a stream that is
                // already closed.
                LOG.debug("Attempted to drain input-stream but was already closed");
            }

            metricRegistry.meter("error").mark();
            // Receives the same prefixing wrapper, so anything emitted by the error handling also
            // gets the output field prefix.
            ParserUtils.handleError(delegateConfig.getErrorHandling(), context, wrapper, metricRegistry, parsingException);
            return false;
        }
        return parsed;
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return delegateParser.getDefaultMediaTypes();
    }

    @Override
    public List<String> getIgnoredMediaTypes() {
        return delegateParser.getIgnoredMediaTypes();
    }

    @Override
    public List<ParserConfig.SyntaxAndPattern> getDefaultPathPatterns() {
        return delegateParser.getDefaultPathPatterns();
    }

    @Override
    public String getId() {
        return this.id;
    }
}
