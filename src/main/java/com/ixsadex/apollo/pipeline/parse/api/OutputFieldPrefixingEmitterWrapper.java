/*
 * Decorates another emitter so that documents passed to emitDocument are first run through
 * PipelineDocumentUtils with a fixed field prefix, while errors, bare streams and
 * stream-with-document calls go to the wrapped emitter unchanged.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.PipelineDocumentUtils;

import java.io.IOException;
import java.io.InputStream;

public class OutputFieldPrefixingEmitterWrapper implements Emitter {

    private final String outputFieldPrefix;
    private final Emitter emitter;

    public OutputFieldPrefixingEmitterWrapper(final String outputFieldPrefix, final Emitter emitter){
        this.outputFieldPrefix = outputFieldPrefix;
        this.emitter = emitter;
    }

    /**
     * Every forwarding method goes through this getter, so a subclass that overrides it changes
     * the target of all four calls.
     */
    protected Emitter getEmitter() {
        return emitter;
    }

    @Override
    public void emitDocument(PipelineDocument doc, ParserContext context) {
        PipelineDocumentUtils.prefixPipelineDocumentFields(doc, outputFieldPrefix);
        getEmitter().emitDocument(doc, context);
    }

    @Override
    public void emitError(IOException parsingException, ParserContext context) {
        getEmitter().emitError(parsingException, context);
    }

    @Override
    public void emitStream(InputStream stream, ParserContext context) throws IOException {
        getEmitter().emitStream(stream, context);
    }

    @Override
    public void emitStreamWithDocument(InputStream stream, PipelineDocument doc, ParserContext context) throws IOException {
        // The document here reaches the wrapped emitter without the prefix step.
        getEmitter().emitStreamWithDocument(stream, doc, context);
    }
}
