package com.ixsadex.apollo.pipeline.parse.impl.text;

import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserContextLoggingUtility;
import com.ixsadex.apollo.pipeline.parse.api.TextParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserDiscoveryAnnotation;
import com.ixsadex.apollo.util.IOUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parse a text stream
 */
@ParserDiscoveryAnnotation(type = "text")
public class TextParser extends AbstractTextParser<TextParserStageConfig> {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TextParser.class);

    /**
     * The list of MIME types for this parser
     */
    public static final List<String> TYPES = ImmutableList.copyOf(Arrays.asList("text/*","application/xml", "application/json"));

    /**
     * A context-level flag that indicates to downstream stages that the text was truncated
     * (exceeding the max length)
     */
    public static final String MAX_LENGTH_REACHED = "parser.text.maxLengthReached";

    /**
     * A context-level flag that indicates to downstream stages that one or more lines
     * were truncated (exceeding the max length)
     */
    public static final String MAX_LINE_LENGTH_REACHED = "parser.text.maxLineLengthReached";

    /**
     * The char to use for delimiting lines in a document
     */
    private static final String delimiter = System.lineSeparator();

    @Override
    public void init(TextParserStageConfig parserConfig) {
        // NOOP
    }

    @Override
    public List<String> getDefaultMediaTypes() {
        return TYPES;
    }

    @Override
    protected boolean isParseable(String peek, ParserContext context, TextParserStageConfig parserConfig) {
        // TODO: Add MIME type detection
        return true;
    }

    @Override
    protected boolean parse(Reader reader, ParserContext context, TextParserStageConfig parserConfig, Emitter emitter) throws IOException {

        // Two characters of tail are enough to see whether the input ended with a newline, which
        // readLine strips.
        TailingReader tr = new TailingReader(reader, 2);
        final int maxLineLength = parserConfig.getMaxLineLength();
        BoundedBufferedReader bbr = new BoundedBufferedReader(tr, -1, maxLineLength);

        StringBuilder body = new StringBuilder();
        String line;
        List<String> comments = new ArrayList<>();

        int maxLength = parserConfig.getMaxLength();
        // Starts at -1 so the first line is 0. Header skipping and line_number both use this
        // zero-based count.
        int currentLine = -1;
        int bodyLine = 0; // the line number within the document body
        boolean maxLengthReached = false;

        while ((line = bbr.readLine()) != null) {

            currentLine++;

            // Skip lines in the header until we get to a certain line, if configured
            if (currentLine < parserConfig.getSkipHeaderLines())
                continue;

            // Handle comments
            if (line.startsWith(parserConfig.getComment())) {
                // Any other handling mode falls through, and the comment line is treated as
                // ordinary content.
                switch (parserConfig.getCommentHandling()) {
                    case IGNORE:
                        continue;
                    case AS_FIELD:
                        comments.add(line);

                        // Don't add comment as content
                        continue;
                }
            }

            // Trim any leading or trailing whitespace, if configured
            if (parserConfig.getTrimWhitespace())
                line = line.trim();

            // Don't emit empty docs, if configured
            if (parserConfig.getSkipEmptyLines() && line.isEmpty())
                continue;

            // Emit a record for each line in the stream
            if (parserConfig.getSplitLines()) {

                // Comments gathered since the previous record are attached to this line's record
                // and then cleared.
                emitLine(line, currentLine, comments, maxLength, bbr.reachedMaxLineLength(), context, parserConfig, emitter);

            }
            // Append the line to the body, with the configured delimiter
            else {

                // bodyLine counts only appended lines, so no delimiter goes before the first one.
                maxLengthReached = appendWithDelimiter(body, line, bodyLine, maxLength);

                if (maxLengthReached) {
                    context.putSingle(MAX_LENGTH_REACHED, true);
                    // Stop reading once the body is full. The rest of the input is drained below.
                    break;
                }

                if (bbr.reachedMaxLineLength())
                    context.putSingle(MAX_LINE_LENGTH_REACHED, true);

                bodyLine++;
            }
        }

        // Keep a trailing empty line if the stream ends with a newline
        if (!parserConfig.getSkipEmptyLines()) {
            String tail = tr.getTail();
            // endsWith("\n") covers both "\n" and "\r\n" endings. The delimiter appended is the
            // platform separator, not the input's.
            if (tail.endsWith("\n") && !parserConfig.getSkipEmptyLines()) {

                if (!parserConfig.getSplitLines() && !maxLengthReached) {
                    if (appendWithDelimiter(body, "", 1, maxLength))
                        context.putSingle(MAX_LENGTH_REACHED, true);
                } else {
                    // Emit a blank final line only if comments are pending
                    if (comments.size() > 0)
                        emitLine("", currentLine, comments, maxLength, false, context, parserConfig, emitter);
                }
            }
        }

        // Emit any comments still pending at the end of the stream on a blank final line
        if (parserConfig.getSplitLines() && comments.size() > 0)
            emitLine("", currentLine, comments, maxLength, false, context, parserConfig, emitter);

        // If not splitting the document, go ahead and finish and emit the body
        if (!parserConfig.getSplitLines())
            emitRecord(body.toString(), comments, context, parserConfig, emitter);

        // Drain the rest of the stream
         IOUtils.drainReader(reader);


        ParserContextLoggingUtility.logParserHistoryAnyType(
            context,
            "text/plain",
            TextParser.class,
            parserConfig
        );


        return true;
    }

    private void emitLine(String line, int lineNumber, List<String> comments, int maxLength, boolean reachedMaxLineLength, ParserContext context, TextParserStageConfig config, Emitter emitter) throws IOException {

        // Per-record context keys are set here and removed after emitting, so they don't carry
        // over to the next line.
        context.putSingle("line_number", lineNumber);

        // In split mode, maxLength caps each line rather than the whole text.
        if (line.length() > maxLength) {
            line = line.substring(0, maxLength);
            context.putSingle(MAX_LENGTH_REACHED, true);
        }

        if (reachedMaxLineLength)
            context.putSingle(MAX_LINE_LENGTH_REACHED, true);

        emitRecord(line, comments, context, config, emitter);

        comments.clear();
        context.remove("line_number");
        context.remove(MAX_LENGTH_REACHED);
        context.remove(MAX_LINE_LENGTH_REACHED);
    }

    private boolean appendWithDelimiter(StringBuilder body, String record, int currentLine, int maxLength) {
        if (currentLine > 0)
            body.append(delimiter);

        body.append(record);

        // Trim the doc, if necessary
        if (body.length() > maxLength) {
            // For example, with maxLength 10, "abcdefgh" plus a one-char delimiter plus "ijk" is
            // 12 characters and becomes "abcdefgh\ni".
            body.setLength(maxLength);
            return true;
        }

        return false;
    }

    private void emitRecord(String body, List<String> comments, ParserContext context, TextParserStageConfig config, Emitter emitter) throws IOException {

        PipelineDocument doc = new PipelineDocument();
        doc.addField(config.getOutputField(), body);

        switch (config.getCommentHandling()) {
            case AS_FIELD:
                if (comments.size() > 0) {
                    doc.addFields(config.getCommentField(), comments);
                    doc.addHints(config.getCommentField(), "type_string", "field_multi_valued");
                }
                break;
            default:
                break;
        }

        // The record number advances only for per-line records.
        if (config.getSplitLines())
            context.incrementRecordNumber();

        emitter.emitDocument(doc, context);
    }
}
