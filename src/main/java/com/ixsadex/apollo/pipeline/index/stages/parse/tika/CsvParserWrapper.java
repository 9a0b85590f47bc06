/*
 * Tika parser for CSV and tab-separated text. When a CsvParsingConfig is present in the parse
 * context, it runs the CSV parsing stage over the stream and turns each emitted pipeline document
 * into an embedded Tika entry, with the row values and header names carried in metadata. Without
 * that config, the stream goes to a plain-text parser instead. The collector keeps a per-call row
 * counter that numbers entries from zero in emission order.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse.tika;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.IndexPipelineManager;
import com.ixsadex.apollo.pipeline.index.config.parse.CsvParsingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.CsvParsingStage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.ParsingEmbeddedDocumentExtractor;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.Property;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.txt.TXTParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class CsvParserWrapper extends AbstractParser {
  private static final long serialVersionUID = -6265588276328260171L;

  private static final transient Logger LOG = LoggerFactory.getLogger(CsvParserWrapper.class);

  /**
   * Only these two media types are claimed; the tab-separated one also switches the delimiter in
   * parse.
   */
  private final static Set<MediaType> SUPPORTED_TYPES = new HashSet<MediaType>(Arrays.asList(MediaType.text("csv"), MediaType.text("tab-separated-values")));

  /**
   * Metadata keys that hold each row's values and headers; CSV_ROW is also used as the content
   * type of each embedded entry.
   */
  public final static String CSV_ROW = "csv.row";
  public final static String CSV_HEADERS = "csv.headers";

  /**
   * Static, so one registry is shared by every CsvParsingStage this class builds.
   */
  private static final MetricRegistry metricRegistry = new MetricRegistry();

  @Override
  public Set<MediaType> getSupportedTypes(ParseContext context) {
    return SUPPORTED_TYPES;
  }

  @Override
  public void parse(InputStream stream, ContentHandler handler, Metadata metadata,
                    ParseContext context) throws IOException, SAXException, TikaException {

    // A missing config is the switch that selects plain-text parsing below.
    CsvParsingConfig csvParsingConfig = context.get(CsvParsingConfig.class);
    CsvParsingStage csvParsingStage = new CsvParsingStage(new StageAssistFactoryParams("csv-parser-wrapper", DefaultContext.DEFAULT_CONTEXT_FACTORY, metricRegistry, csvParsingConfig));

    if (csvParsingConfig == null) {
      LOG.debug("Skipping csv splitting");
      // The TXTParser is cached in the context so later calls with the same context reuse it.
      TXTParser txtParser = context.get(TXTParser.class);
      if (txtParser == null) {
        txtParser = new TXTParser();
        context.set(TXTParser.class, txtParser);
      }
      txtParser.parse(stream, handler, metadata, context);
    } else {

      // TODO: Use maybe a different default for tsv?
      if ((MediaType.text("tab-separated-values").toString()).equals(metadata.get(Metadata.CONTENT_TYPE))) {
        // The comparison is against the exact content-type string, so a value with parameters such
        // as a charset does not match and keeps the configured delimiter.
        csvParsingConfig = csvParsingConfig.copyWithNewDelimiter("\t");
      }

      // Uses the context's extractor if one is set, otherwise a parsing extractor over the same
      // context.
      final EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class,
          new ParsingEmbeddedDocumentExtractor(context));

      StageOutput<PipelineDocument> collector = new StageOutput<PipelineDocument>() {
        // Counts every row the stage sends, including rows whose emission failed, so entry numbers
        // stay aligned with input order.
        int docCounter = 0;

        @Override
        public void send(PipelineDocument document, Context context) {
          List<String> fieldNames = new ArrayList<String>(document.getFieldNames());
          // Sorting makes headers and row positions pair up: for fields {price, name}, headers
          // become [name, price] and row holds the first value of name, then of price.
          Collections.sort(fieldNames); // sort for order consistency

          String[] headers = new String[fieldNames.size()];
          String[] row = new String[fieldNames.size()];
          for (int i = 0; i < fieldNames.size(); i++) {
            headers[i] = fieldNames.get(i);
            // Only the first value of a multi-valued field is kept.
            row[i] = document.getFirstFieldValue(fieldNames.get(i)).toString();
          }

          try {
            parseEntry(docCounter, extractor, handler, metadata, row, headers);
          } catch (Exception e) {
            // A row that fails is logged and skipped instead of aborting the whole file.
            LOG.warn("Error parsing CSV row " + docCounter + ", skipping: " + Arrays.toString(row), e);
          }
          docCounter++;
        }
      };

      // Runs the stage with the adjusted config and this collector; each parsed record reaches
      // send in turn.
      csvParsingStage.parse(stream, Optional.absent(),
          Collections.emptyMap(), Optional.absent(),
          DefaultContext.newContext(), csvParsingConfig, collector, IndexPipelineManager.DEFAULT_CALLBACK);
    }
  }

  /**
   * Emits one row as an embedded document by copying the parent's metadata and overlaying the row
   * data; the row is carried only in metadata, since no stream is passed.
   */
  public void parseEntry(int docCounter, EmbeddedDocumentExtractor extractor, ContentHandler handler,
                         Metadata metadata, String[] row, String[] headers)
          throws SAXException, IOException, TikaException {

    String name = metadata.get(Metadata.RESOURCE_NAME_KEY);

    if (name == null) {
      // Falls back to the embedded resource path when the document has no resource name.
      name = metadata.get(TikaConstants.EMBEDDED_RESOURCE_PATH);
    }

    // Without a non-empty name, the row is dropped with no log or error.
    if (name!=null && name.length()>0) {

      String entryName = name + "#" + docCounter;

      // Every parent key and value is copied, so each entry inherits the container's metadata.
      Metadata entrydata = new Metadata();
      String[] keys = metadata.names();
      for (String m : keys) {
        String[] vals = metadata.getValues(m);
        for (String v : vals) {
          entrydata.add(m, v);
        }
      }

      Property prop = Property.externalTextBag(CSV_ROW);
      // Adding a placeholder and then calling set replaces it with the full array, leaving one
      // value per column.
      entrydata.add(prop, "row");
      entrydata.set(prop, row);

      Property headersProp = Property.externalTextBag(CSV_HEADERS);
      entrydata.add(headersProp, "headers");
      entrydata.set(headersProp, headers);

      // Row 3 of any file gets resource name "3", and the parent name goes into the relationship
      // id so the row can be traced back.
      entrydata.set(Metadata.RESOURCE_NAME_KEY, "" + docCounter);
      entrydata.set(Metadata.CONTENT_TYPE, CSV_ROW);
      entrydata.set(Metadata.EMBEDDED_RELATIONSHIP_ID, name);
      extractor.parseEmbedded(null, handler, entrydata, true);
    }
  }

}
