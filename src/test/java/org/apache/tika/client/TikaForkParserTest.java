/*
 * Writes a zip holding one text entry and builds a minimal "tikafork" stage config from JSON.
 * Inside one TikaProcessPool it parses the zip and then a plain text file with the same parser. It
 * checks that the zip's document carries the entry's text in "body" and the zip's Content-Type,
 * and that the text file's body is its content. The parse helper wraps the parser in a
 * DefaultRuntimeParser for each call, collects the emitted documents and turns any emitted error
 * into a test failure.
 */
package org.apache.tika.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.TikaForkParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.tika.TikaForkParser;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultRuntimeParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tikafork parser sends a zip written to disk to a forked tika-fork-main process, which parses
 * the zip and the text file inside it; a second file goes through the same, reused, process.
 */
public class TikaForkParserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void parsesFilesInAForkedProcess() throws Exception {
    Path zip = tmp.newFile("notes.zip").toPath();
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("notes.txt"));
      out.write("Meeting moved to Thursday".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    // Only type and id are given, so every other setting of the stage config keeps its default.
    TikaForkParserStageConfig config = new ObjectMapper().readValue(
        "{\"type\":\"tikafork\",\"id\":\"tika\"}", TikaForkParserStageConfig.class);

    // The pool is closed only at the end of the block, after both parses, so the second file goes
    // through the same pool as the first.
    try (TikaProcessPool pool = new TikaProcessPool(null, tmp.newFolder("work").getPath(), null, 256,
        -1, -1, 1, true, -1, 60000, 60000, -1)) {
      TikaForkParser parser = new TikaForkParser(new MetricRegistry(), pool);
      // init must run with the config before the first parse.
      parser.init(config);

      PipelineDocument doc = parse(parser, config, zip, "notes.zip");
      // The entry's text must appear in the zip's own body, so nested content is expected to be
      // extracted into the container's document.
      assertTrue(doc.toString(), String.valueOf(doc.getFirstFieldValue("body")).contains("Meeting moved to Thursday"));
      assertEquals(doc.toString(), "application/zip", doc.getFirstFieldValue("Content-Type"));

      Path text = tmp.newFile("plain.txt").toPath();
      Files.write(text, "A second file".getBytes(StandardCharsets.UTF_8));
      // trim allows for whitespace the extraction adds around the file's text.
      assertEquals("A second file", String.valueOf(parse(parser, config, text, "plain.txt").getFirstFieldValue("body")).trim());
    }
  }

  private static PipelineDocument parse(TikaForkParser parser, TikaForkParserStageConfig config, Path file, String name)
      throws IOException {
    List<PipelineDocument> docs = new ArrayList<>();
    ParserContext context = new DefaultParserContext();
    context.setResourceName(name);
    try (InputStream in = Files.newInputStream(file)) {
      // A new runtime wrapper is created on every call, but it wraps the same parser and pool each
      // time.
      DefaultRuntimeParser.create(parser, config, new MetricRegistry()).parse(in, context, new Emitter() {
        @Override
        public void emitDocument(PipelineDocument document, ParserContext ctx) {
          docs.add(document);
        }

        @Override
        public void emitError(IOException e, ParserContext ctx) {
          // Any parse error fails the test immediately instead of being dropped.
          throw new AssertionError(e);
        }

        // Emitted streams are ignored, so only documents passed to emitDocument count.
        @Override
        public void emitStream(InputStream stream, ParserContext ctx) {
        }

        @Override
        public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext ctx) {
        }
      });
    }
    // Exactly one document is required per file, so the zip entry must not come back as a separate
    // document.
    assertEquals(1, docs.size());
    return docs.get(0);
  }
}
