package com.ixsadex.apollo.pipeline.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.HtmlParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.text.HtmlParser;
import com.ixsadex.apollo.pipeline.parse.internal.DefaultRuntimeParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The html parser, run as the parse stage runs it, reads a page written to disk: the title, the
 * body text, the meta tags and, through the article extractor, the page's description.
 */
public class HtmlParserTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void parsesAnHtmlPage() throws Exception {
    Path page = tmp.newFile("page.html").toPath();
    Files.write(page, ("<html><head><title>Storm hits the coast tonight</title>"
        + "<meta name=\"description\" content=\"Winds of 120 km/h\"></head><body><div>"
        + "<p>The storm reached the coast at nine in the evening and cut the power.</p>"
        + "<p>Schools stay closed tomorrow.</p></div></body></html>").getBytes(StandardCharsets.UTF_8));
    HtmlParserStageConfig config = new ObjectMapper().readValue(
        "{\"type\":\"html\",\"id\":\"html\",\"contentExtractionConfig\":{\"extractContent\":true,\"extractMetadata\":true,\"preserveContentFormat\":false,"
            + "\"metadataPrefix\":\"crux_\"}}", HtmlParserStageConfig.class);

    List<PipelineDocument> docs = new ArrayList<>();
    ParserContext context = new DefaultParserContext();
    context.setResourceName("http://example.com/news/storm.html");
    try (InputStream in = Files.newInputStream(page)) {
      DefaultRuntimeParser.create(new HtmlParser(), config, new MetricRegistry()).parse(in, context, new Emitter() {
        @Override
        public void emitDocument(PipelineDocument document, ParserContext ctx) {
          docs.add(document);
        }

        @Override
        public void emitError(IOException e, ParserContext ctx) {
          throw new AssertionError(e);
        }

        @Override
        public void emitStream(InputStream stream, ParserContext ctx) {
        }

        @Override
        public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext ctx) {
        }
      });
    }

    assertEquals(1, docs.size());
    PipelineDocument doc = docs.get(0);
    assertEquals(doc.toString(), "Storm hits the coast tonight", doc.getFirstFieldValue("title"));
    assertTrue(doc.toString(), String.valueOf(doc.getFirstFieldValue("body")).contains("Schools stay closed tomorrow."));
    assertEquals(doc.toString(), "Winds of 120 km/h", doc.getFirstFieldValue("crux_description"));
  }
}
