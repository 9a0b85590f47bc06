/*
 * Parses the decoded source bytes as delimited text with the univocity CSV parser and sends one
 * PipelineDocument per non-blank row to the collector. Format settings come from the stage config.
 * Header names come from configured overrides first, then from the parser's extracted header row,
 * and otherwise fall back to generic field_i names through HeaderMaker. Each row document gets the
 * ID parentId#n, with n counting emitted rows from 0, inherits fields from the original document,
 * and is sent with a new child context. ParsingContextRowProcessor captures the parser's context
 * when parsing starts, so header names can be read once rows are flowing.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.processor.AbstractRowProcessor;
import com.univocity.parsers.csv.CsvFormat;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Builds multiple {@link PipelineDocument}s by parsing the source bytes from the {@link ParsingConfig#getSourceField()} and adding the
 * column values to a {@link PipelineDocument} with a field name from the configured headers.
 * 
 *
 * @see {@link PipelineDocument}
 */
@Deprecated()
@AutoDiscover(type = "csv-parser")
public class CsvParsingStage extends AbstractParsingStage<CsvParsingConfig> implements ParsingStage<CsvParsingConfig> {

  /**
   * Creates a CsvParsingStage instance.
   * 
   * @param params {@link StageAssistFactoryParams}
   */
  @Inject
  public CsvParsingStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
                  Optional<PipelineDocument> originalDocument, Context context, CsvParsingConfig stageConfig,
                  StageOutput<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws IOException {
    CsvParserSettings settings = new CsvParserSettings();
    // The processor is registered only to capture the ParsingContext; the PARSE branch below reads
    // the extracted header row from it.
    ParsingContextRowProcessor rowProcessor = new ParsingContextRowProcessor();
    settings.setRowProcessor(rowProcessor);
    // PARSE and IGNORE both make the parser consume the first row as a header, so it never becomes
    // a document; DYNAMIC treats the first row as data.
    switch (stageConfig.getHeadersHandling()) {
      case PARSE:
        settings.setHeaderExtractionEnabled(true);
        break;
      case IGNORE:
        settings.setHeaderExtractionEnabled(true);
        // handled later in parsing below
        break;
      case DYNAMIC:
        settings.setHeaderExtractionEnabled(false);
        break;
    }
    // unescapeJava turns escaped config text into real characters, so a configured backslash-n
    // becomes a newline.
    String lineSeparator = StringEscapeUtils.unescapeJava(stageConfig.getLineSeparator());
    settings.getFormat().setLineSeparator(lineSeparator);
    if (lineSeparator.length() == 1) {
    }
    // The delimiter is unescaped so that tab can be configured as backslash-t. The quote, quote
    // escape and comment values are used as raw text.
    String unescapedDelimiter = StringEscapeUtils.unescapeJava(stageConfig.getDelimiter());

    // Only the first character of each setting is used, so a multi-character value is truncated.
    // An empty value makes charAt(0) throw StringIndexOutOfBoundsException.
    settings.getFormat().setDelimiter(unescapedDelimiter.charAt(0));
    settings.getFormat().setQuote(stageConfig.getQuote().charAt(0));
    settings.getFormat().setQuoteEscape(stageConfig.getQuoteEscape().charAt(0));
    settings.getFormat().setComment(stageConfig.getComment().charAt(0));
    settings.setNullValue(stageConfig.getNullValue());
    settings.setEmptyValue(stageConfig.getEmptyValue());
    settings.setSkipEmptyLines(stageConfig.isSkipEmptyLines());
    settings.setIgnoreLeadingWhitespaces(stageConfig.isIgnoreLeadingWhitespaces());
    settings.setIgnoreTrailingWhitespaces(stageConfig.isIgnoreTrailingWhitespaces());

    CsvParser parser = new CsvParser(settings);

    // InputStreamReader without a charset decodes the bytes with the platform default charset.
    parser.beginParsing(new InputStreamReader(entityStream));
    try {
    String[] row = null;

    HeaderMaker headerMaker = null;
    // Optional.or evaluates its argument eagerly, so a UUID is generated even when an ID is
    // present; it is only used when the ID is absent.
    String parentId = entityId.or(UUID.randomUUID().toString());
    int recordNum = 0;

    while (true) {
      // parseNext returns null at end of input. The inner loop skips rows that are a single null
      // or whitespace-only cell, so blank lines never become documents, whatever skipEmptyLines is
      // set to.
      row = parser.parseNext();
      // Ignore empty lines if configured erroneously
      while (row != null && row.length == 1 && (row[0] == null || row[0].trim().length() == 0)) {
        row = parser.parseNext();
      }
      if (row == null) {
        break;
      }
      // Headers are resolved lazily, at the first non-blank row, because the parser context only
      // holds extracted headers once parsing is under way. Configured headers override every
      // handling mode.
      if (headerMaker == null) {
        if (stageConfig.getHeaders().size() > 0) {
          // we have overridden headers, use these.
          headerMaker = new HeaderMaker(stageConfig.getHeaders().toArray(new String[] {}));
        } else {
          switch (stageConfig.getHeadersHandling()) {
            case PARSE:
              headerMaker = new HeaderMaker(rowProcessor.getContext().headers());
              break;
            // IGNORE falls through to DYNAMIC, so both use an empty HeaderMaker and every column
            // is named field_i. Under IGNORE the header row was already extracted and is
            // discarded.
            case IGNORE:
              // header row was already consumed by the parser
            case DYNAMIC:
              // no header, it's empty, nothing to do
              headerMaker = new HeaderMaker();
              break;
          }
        }
      }

      if (row != null) {

        PipelineDocument doc;
        // For example, parent ID "abc" and the third emitted row give "abc#2".
        doc = new PipelineDocument(parentId + '#' + recordNum);
        if (originalDocument.isPresent()) {
          // The original document's ID is set to parentId before inheriting, so parentId_s on each
          // row matches the prefix of that row's ID.
          originalDocument.get().setId(parentId);
          addInheritedFields(stageConfig, originalDocument.get(), doc);
        }
        // A row can have more cells than there are headers. With headers [a, b] and a three-cell
        // row, the fields are a, b and field_2.
        for (int i = 0; i < row.length; i++) {
          // if there's a corresponding header, add it. Otherwise, add generic field_i
          doc.addField(headerMaker.getHeader(i), row[i]);
          doc.addHint(headerMaker.getHeader(i), "type_string");
        }
        collector.send(doc, context.newChildContext());

        // increment record number for next doc
        recordNum++;
      }
    }
    } finally {
      // stopParsing runs in finally so the parser and reader are released even when parsing or
      // collector.send throws.
      parser.stopParsing();
    }
  }

  /**
   * Maps column indexes to field names. A null header becomes field_i and other headers are
   * trimmed; for example [" name ", null] gives "name" and "field_1".
   */
  static class HeaderMaker {
    private final String[] headers;

    public HeaderMaker(String... headers) {
      this.headers = new String[headers.length];
      for (int i = 0; i < headers.length; i++) {
        this.headers[i] = headers[i] == null ? "field_" + i : headers[i].trim();
      }
    }

    public String getHeader(int idx) {
      // Indexes past the end of the header array fall back to the generic name. An empty
      // HeaderMaker therefore names every column field_i.
      if (headers == null || idx > headers.length - 1) {
        // headerless rows are called field_0, field_1, etc.
        return "field_" + idx;
      } else {
        return headers[idx];
      }
    }
  }

  /**
   * Keeps the ParsingContext that the parser passes in when parsing starts; the rows themselves
   * are read through parseNext, not through this processor.
   */
  static class ParsingContextRowProcessor extends AbstractRowProcessor {

    private ParsingContext context;

    @Override
    public void processStarted(ParsingContext context) {
      this.context = context;
    }

    public ParsingContext getContext() {
      return context;
    }
  }

}
