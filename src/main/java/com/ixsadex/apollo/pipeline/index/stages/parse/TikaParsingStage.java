/*
 * Runs Apache Tika over the content field of each incoming document. Documents are emitted through
 * a CollectingParser that wraps the zip-bomb-limited auto-detect parser built in init. process
 * turns the input document into raw bytes plus metadata, stores the document's commands and fields
 * on a child context, and calls parse. parse builds the Tika Metadata and ParseContext, resolves
 * the link-extraction flags, and hands everything to CollectingParser, which sends the documents.
 * Documents with no fields pass through unchanged. A parse that emits nothing, without the main
 * document being discarded, is reported as an IOException. init must run before parse, because
 * defaultParser is created there.
 */
package com.ixsadex.apollo.pipeline.index.stages.parse;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.index.config.parse.TikaParsingConfig;
import com.ixsadex.apollo.pipeline.index.stages.parse.tika.ApolloErrorParser;
import com.ixsadex.apollo.pipeline.index.stages.parse.tika.CollectingParser;
import com.ixsadex.apollo.pipeline.parse.impl.tika.ConfigurableAutoDetectParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MimeTypes;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Construct {@link PipelineDocument}s from parsing source bytes using the Apache Tika library.
 * 
 *
 * @see {@link TikaParsingConfig}
 */
@AutoDiscover(type = "tika-parser")
public class TikaParsingStage extends AbstractParsingStage<TikaParsingConfig> implements ParsingStage<TikaParsingConfig> {

  /** context property holding the commands of the input document */
  public static final String INPUT_COMMANDS = "__input_commands__";
  /** context property holding the fields of the input document */
  public static final String INPUT_FIELDS = "__input_fields__";

  private static final transient Logger LOG = LoggerFactory.getLogger(CollectingParser.class);
  /**
   * DefaultHandler ignores every SAX event, so text written to it is dropped. Output leaves only
   * through the collector given to CollectingParser.
   */
  protected ContentHandler dummy = new DefaultHandler();
  protected Detector detector = new DefaultDetector();
  protected ConfigurableAutoDetectParser defaultParser;
  protected MimeTypes mimeTypes = MimeTypes.getDefaultMimeTypes();

  /**
   * Creates a TikaParsingStage instance.
   * 
   * @param params {@link StageAssistFactoryParams}
   */
  @Inject
  public TikaParsingStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public void init() {
    // The compression ratio and the two depth limits from the config bound how far nested or
    // compressed content is expanded. ApolloErrorParser is set as the fallback parser.
    defaultParser = new ConfigurableAutoDetectParser(detector, getConfiguration().getZipBombCompressionRatio(),
                    getConfiguration().getZipBombMaxDepth(), getConfiguration().getZipBombMaxPackageEntryDepth());
    defaultParser.setFallback(ApolloErrorParser.INSTANCE);
  }

  @Override
  public void parse(InputStream entityStream, Optional<String> entityId, Map<String, String> entityMetadata,
                  Optional<PipelineDocument> originalDocument, Context context, TikaParsingConfig stageConfig,
                  StageOutput<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws IOException {
    // create Metadata
    Metadata metadata = new Metadata();
    // Entity metadata is copied with add, which appends values in Tika's Metadata.
    for (Map.Entry<String, String> entry : entityMetadata.entrySet()) {
      metadata.add(entry.getKey(), entry.getValue());
    }

    ParseContext parseContext = new ParseContext();

    // this line is VERY IMPORTANT: it passes the text extraction settings to Tika!
    parseContext.set(TikaParsingConfig.class, stageConfig);

    boolean extractHtmlLinks = stageConfig.isExtractHtmlLinks();
    boolean extractOtherLinks = stageConfig.isExtractOtherLinks();
    // Context properties override the config. The value is turned into a string, so both a Boolean
    // and the text "true" enable the flag, and any other text disables it.
    if (context.hasProperty("extractHtmlLinks")) {
      extractHtmlLinks = Boolean.parseBoolean(String.valueOf(context.getProperty("extractHtmlLinks")));
    }
    if (context.hasProperty("extractOtherLinks")) {
      extractOtherLinks = Boolean.parseBoolean(String.valueOf(context.getProperty("extractOtherLinks")));
    }
    // These properties are set by process on the child context it passes to parse.
    @SuppressWarnings("unchecked")
    List<Command> commands = (List<Command>) context.getProperty(INPUT_COMMANDS);
    @SuppressWarnings("unchecked")
    Map<String, List<PipelineField>> fields = (Map<String, List<PipelineField>>) context.getProperty(INPUT_FIELDS);

    final CollectingParser collectingParser = new CollectingParser(this, defaultParser, detector, mimeTypes, collector, stageConfig,
                    callback, context, commands, fields, metadata, entityId.or(UUID.randomUUID().toString()),
                    stageConfig.isIncludeImages(), stageConfig.isFlattenCompound(), stageConfig.isAddOriginalContent(),
                    stageConfig.isAddFailedDocs(), extractHtmlLinks, extractOtherLinks, stageConfig.getIncludeContentTypes(),
                    stageConfig.getExcludeContentTypes());
    // Registering collectingParser under Parser.class in the ParseContext makes Tika send embedded
    // documents back through it rather than through a separate parser.
    parseContext.set(Parser.class, collectingParser);

    // Both Exceptions and Errors are wrapped in IOException, so callers see one checked failure
    // type. The cause is logged only at debug level.
    IOException err = null;
    try {
      collectingParser.parse(entityStream, dummy, metadata, parseContext);
    } catch (Exception e) { // TikaException or SAXException
      err = new IOException(e);
    } catch (Error er) {
      err = new IOException(er);
    }
    if (err != null) {
      LOG.debug("Error tika:", err);
      throw err;
    }
    // A count of zero with the main document not discarded means nothing recognisable was
    // produced, and that is treated as a parse failure.
    if (collectingParser.getCount() == 0 && !collectingParser.isMainDiscarded()) {
      String msg = "failed: (invalid/unrecognized format?)";
      throw new IOException(msg);
    }
  }

  @Override
  public void process(PipelineDocument inputDoc, Context context, StageOutput<PipelineDocument> output) throws Exception {
    // A null input is treated as a flush. It is metered and nothing is sent.
    if (inputDoc == null) {
      // flushing
      getMetricRegistry().meter("discarded.null").mark();
      return;
    }
    System.currentTimeMillis();
    // Each command is metered by name, so a command named delete marks "command.delete".
    List<Command> commands = inputDoc.getCommands();
    if (commands != null) {
      for (Command c : commands) {
        getMetricRegistry().meter("command." + c.getName()).mark();
      }
    }
    // A document without fields is forwarded unchanged on the original context. It counts as
    // skipped.empty only when it also carries no commands.
    if (inputDoc.getFields().isEmpty()) {
      if (commands == null || commands.isEmpty()) {
        // empty non-command update - skip it
        getMetricRegistry().meter("skipped.empty").mark();
      }
      output.send(inputDoc, context);
      return;
    }
    // locals
    byte[] data;

    Map<String, String> metadata = new HashMap<>();
    PipelineDocument content = new PipelineDocument(inputDoc);
    boolean collectOriginalDocument = false;

    // The bytes come from the configured content field, not the source field that the inherited
    // process uses, and are decoded by the same transport-encoding rules in getSourceBytes.
    PipelineField f = content.getFirstField(getConfiguration().getContentField());
    if (f != null && f.getValue() != null) {
      Object d = f.getValue();
      data = getSourceBytes(d, getConfiguration());
    } else {
      LOG.warn("Missing content field '" + getConfiguration().getContentField() + "', skipping parsing");
      // A missing content field still goes through parse with zero bytes. The no_raw_data and zero
      // content-length metadata mark that case.
      data = new byte[0];
    }
    metadata.putAll(content.getMetadata());

    // mark if no raw data
    long len = data.length;
    if (len == 0) {
      metadata.put("no_raw_data", "true");
    }

    // add input length for reporting - in case there's no response from parser
    metadata.put(org.apache.tika.metadata.Metadata.CONTENT_LENGTH, Long.toString(len));

    // Let the parser know if we have a resource name, which may be helpful for resolving links
    metadata.put("resourceName", content.getId());

    // parse the content with Tika
    InputStream input = new ByteArrayInputStream(data);

    // The child context carries the input's commands and fields to parse, where they are handed to
    // CollectingParser.
    Context childContext = context.newChildContext();

    childContext.setProperty(INPUT_COMMANDS, commands);
    childContext.setProperty(INPUT_FIELDS, content.getFields());

    // Any failure from parse, including the no-output case, propagates out of process as an
    // IOException.
    parse(input, Optional.fromNullable(content.getId()), metadata, Optional.of(content), childContext, getConfiguration(), output,
                    context.getStageCallback());
    childContext = null;
  }

}
