/*
 * The parser tests share one ParserFactory, built once from the parser module's Guice bindings.
 * Most tests go through parse(), which writes the content to a fresh temp file and reads the stage
 * config JSON into a ParserStageConfig. parse() then asks the factory for a parser by the config's
 * type and detects the content type from the head of the bytes. It requires isParseable to accept
 * that head, streams the file through the parser and collects every emitted document. Two tests
 * build their component directly instead of going through the factory: the processing-instruction
 * handler under a plain SAX parser, and the zip-bomb-guarded Tika parser.
 */
package com.ixsadex.apollo.pipeline.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.TypeLiteral;
import com.google.inject.util.Modules;
import com.google.inject.util.Providers;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.stages.parse.tika.ZipBombAutoDetectParser;
import com.ixsadex.apollo.pipeline.parse.api.Emitter;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.pipeline.parse.impl.tika.ToXmlPIContentHandler;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.pipeline.parse.internal.ParserGuiceModule;
import com.ixsadex.apollo.pipeline.parse.internal.ParserUtils;
import com.ixsadex.apollo.pipeline.parse.internal.RuntimeParser;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.SAXParserFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parsers the parser module discovers, each picked by its config's type as a parser config's
 * stages are, parse files written to disk: JSON records, XML, text lines, log lines by a grok
 * pattern, a PDF through Tika, and an HTML page with its article's description. Tika's zip-bomb
 * guard refuses a zip that expands too far.
 */
public class ParsersTest {

  /**
   * The rule makes the folder once for the class and deletes it after the last test; each parse
   * call takes a new file from it, so no test reads another's content.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set once in injector() before any test runs and shared by every test; it turns a stage config
   * into a runtime parser chosen by the config's type.
   */
  private static ParserFactory parsers;

  @BeforeClass
  public static void injector() {
    // Parsing needs no stored parser configs, so the ZooKeeper-backed store is left out.
    Injector injector = Guice.createInjector(Modules.override(new ParserGuiceModule()).with(binder -> {
      // The override adds these two bindings on top of the parser module's own; the store type is
      // bound to a provider that supplies null.
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(new TypeLiteral<ItemReadWriteStore<ParserConfig>>() {}).toProvider(Providers.of(null));
    }));
    parsers = injector.getInstance(ParserFactory.class);
  }

  @Test
  public void jsonSplitsIntoRecords() throws Exception {
    // The rootPath points the parser at the array under the books key, so its two objects become
    // two documents; the first one's tags array comes back as one field holding two values.
    List<PipelineDocument> docs = parse("{\"type\":\"json\",\"id\":\"j\",\"rootPath\":\"/books\"}",
        "books.json", "{\"books\":[{\"title\":\"Dune\",\"tags\":[\"sf\",\"classic\"]},{\"title\":\"Emma\"}]}");
    assertEquals(2, docs.size());
    assertEquals("Dune", docs.get(0).getFirstFieldValue("title"));
    assertEquals(2, docs.get(0).getFieldValues("tags").size());
  }

  // a null element in a split array gives no record, and the elements after it still do
  @Test
  public void jsonArrayElementsAfterANullAreAllRead() throws Exception {
    // With no rootPath the top-level array itself is split; of its three elements the null one
    // gives nothing, so Emma is the second document rather than the third.
    List<PipelineDocument> docs = parse("{\"type\":\"json\",\"id\":\"j\"}",
        "books.json", "[{\"title\":\"Dune\"},null,{\"title\":\"Emma\"}]");
    assertEquals(docs.toString(), 2, docs.size());
    assertEquals("Emma", docs.get(1).getFirstFieldValue("title"));
  }

  @Test
  public void jsonLinesAfterAOneLineBlockCommentAreAllRead() throws Exception {
    // The .jsonl content holds a comment line followed by one object per line; the check is that
    // both object lines still become documents after the comment.
    List<PipelineDocument> docs = parse("{\"type\":\"json\",\"id\":\"j\"}",
        "books.jsonl", "/* export */\n{\"title\":\"Dune\"}\n{\"title\":\"Emma\"}\n");
    assertEquals(docs.toString(), 2, docs.size());
    assertEquals("Emma", docs.get(1).getFirstFieldValue("title"));
  }

  @Test
  public void xmlBecomesFields() throws Exception {
    // Every element matching /catalog/book becomes its own document, so the two book elements give
    // two documents, and the second one's text holds Emma.
    List<PipelineDocument> docs = parse("{\"type\":\"xml\",\"id\":\"x\",\"rootPaths\":[\"/catalog/book\"]}",
        "books.xml", "<catalog><book><title>Dune</title></book><book><title>Emma</title></book></catalog>");
    assertEquals(docs.toString(), 2, docs.size());
    assertTrue(docs.get(1).toString(), docs.get(1).toString().contains("Emma"));
  }

  @Test
  public void textSplitsIntoLines() throws Exception {
    // With splitLines each line becomes a document; the trailing newline must not add a third,
    // empty one, so the count is exactly 2.
    List<PipelineDocument> docs = parse("{\"type\":\"text\",\"id\":\"t\",\"splitLines\":true}",
        "notes.txt", "first line\nsecond line\n");
    assertEquals(2, docs.size());
    assertTrue(docs.get(1).toString(), docs.get(1).toString().contains("second line"));
  }

  @Test
  public void grokMatchesLogLines() throws Exception {
    // The three named captures become the fields client, method and status; the single log line
    // gives a single document whose method field is GET.
    List<PipelineDocument> docs = parse("{\"type\":\"grok\",\"id\":\"g\",\"grokPattern\":\"%{IP:client} %{WORD:method} %{NUMBER:status}\"}",
        "access.log", "10.0.0.7 GET 200\n");
    assertEquals(1, docs.size());
    assertEquals("GET", docs.get(0).getFirstFieldValue("method"));
  }

  @Test
  public void tikaReadsAPdf() throws Exception {
    // The PDF is built in memory with PDFBox: one page with one line of Helvetica text placed at
    // 72,700 in page points, so Tika has real text to extract.
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
        text.beginText();
        text.setFont(PDType1Font.HELVETICA, 12);
        text.newLineAtOffset(72, 700);
        text.showText("Quarterly report");
        text.endText();
      }
      // The document is saved while it is still open, before try-with-resources closes it; parse
      // then writes these bytes to the temp file.
      doc.save(pdf);
    }
    // Tika returns one document for the whole file, and the page's text must appear in its body
    // field.
    List<PipelineDocument> docs = parse("{\"type\":\"tika\",\"id\":\"tika\"}", "report.pdf", pdf.toByteArray());
    assertEquals(1, docs.size());
    assertTrue(docs.get(0).toString(), String.valueOf(docs.get(0).getFirstFieldValue("body")).contains("Quarterly report"));
  }

  @Test
  public void htmlGivesTitleBodyAndArticleMetadata() throws Exception {
    // The metadataPrefix is put in front of each extracted metadata name, so the page's
    // description meta tag is read back as crux_description; the resource name here is a page
    // address rather than a file name.
    List<PipelineDocument> docs = parse("{\"type\":\"html\",\"id\":\"html\",\"contentExtractionConfig\":{\"extractContent\":true,"
            + "\"extractMetadata\":true,\"preserveContentFormat\":false,\"metadataPrefix\":\"crux_\"}}",
        "http://example.com/news/storm.html", "<html><head><title>Storm hits the coast tonight</title>"
            + "<meta name=\"description\" content=\"Winds of 120 km/h\"></head><body><div>"
            + "<p>The storm reached the coast at nine in the evening and cut the power.</p>"
            + "<p>Schools stay closed tomorrow.</p></div></body></html>");
    assertEquals(1, docs.size());
    PipelineDocument doc = docs.get(0);
    assertEquals(doc.toString(), "Storm hits the coast tonight", doc.getFirstFieldValue("title"));
    assertTrue(doc.toString(), String.valueOf(doc.getFirstFieldValue("body")).contains("Schools stay closed tomorrow."));
    assertEquals(doc.toString(), "Winds of 120 km/h", doc.getFirstFieldValue("crux_description"));
  }

  // the XML a Tika stage returns keeps a document's processing instruction as one
  @Test
  public void xmlOutputKeepsAProcessingInstruction() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The handler writes SAX events as XML to the stream in the given encoding; the parser is
    // namespace-aware, and the handler gets its events from it.
    SAXParserFactory sax = SAXParserFactory.newInstance();
    sax.setNamespaceAware(true);
    sax.newSAXParser().parse(new ByteArrayInputStream("<p><?page break?>a &lt; b</p>".getBytes(StandardCharsets.UTF_8)),
        new ToXmlPIContentHandler(out, "UTF-8"));
    // Both the processing instruction and the escaped less-than must come out exactly as they went
    // in, so the output is still well-formed XML with the instruction in place.
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<p><?page break?>a &lt; b</p>"));
  }

  // the Tika parser with the zip-bomb guard reads a plain zip but refuses one whose content
  // expands past the compression ratio it allows
  @Test
  public void theZipBombGuardRefusesAnOverlyCompressedZip() throws Exception {
    // The guarded parser uses Tika's default detector; first it reads a small zip holding one
    // short text entry, which must parse normally and yield that text.
    ZipBombAutoDetectParser guarded = new ZipBombAutoDetectParser(TikaConfig.getDefaultConfig().getDetector(), 100);
    // A limit of -1 removes BodyContentHandler's cap on written characters, so only the guard can
    // stop either parse.
    BodyContentHandler text = new BodyContentHandler(-1);
    guarded.parse(new ByteArrayInputStream(zipOf("Dune is a novel.".getBytes(StandardCharsets.UTF_8))), text, new Metadata(), new ParseContext());
    assertTrue(text.toString(), text.toString().contains("Dune is a novel."));
    try {
      // Twenty million zero bytes deflate to a very small entry, so the expanded size dwarfs the
      // compressed one; the parse must throw a TikaException whose message names a zip bomb
      // instead of returning.
      guarded.parse(new ByteArrayInputStream(zipOf(new byte[20_000_000])), new BodyContentHandler(-1), new Metadata(), new ParseContext());
      fail("a zip bomb was parsed");
    } catch (TikaException e) {
      assertTrue(e.toString(), e.getMessage().contains("Zip bomb"));
    }
  }

  /**
   * Wraps the bytes as the single entry notes.txt of an in-memory zip; closing the ZipOutputStream
   * in try-with-resources writes the archive's closing records before the bytes are taken.
   */
  private static byte[] zipOf(byte[] content) throws IOException {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("notes.txt"));
      out.write(content);
    }
    return zip.toByteArray();
  }

  /**
   * Encodes text content as UTF-8 and hands it to the byte-array overload.
   */
  private static List<PipelineDocument> parse(String configJson, String name, String content) throws Exception {
    return parse(configJson, name, content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The config JSON is read with the project's ObjectMapper, so its type field selects the
   * ParserStageConfig subclass the factory matches on; the resource name is set on the context
   * before detection, since detection is given the context.
   */
  private static List<PipelineDocument> parse(String configJson, String name, byte[] content) throws Exception {
    Path file = tmp.newFile().toPath();
    Files.write(file, content);
    ParserStageConfig config = ObjectMapperFactory.create().readValue(configJson, ParserStageConfig.class);
    List<PipelineDocument> docs = new ArrayList<>();
    ParserContext context = new DefaultParserContext();
    context.setResourceName(name);
    RuntimeParser parser = parsers.create(config);
    // As the parsing component does: the content type is detected, then the parser looks at the
    // head of the content.
    byte[] peek = Arrays.copyOf(content, Math.min(content.length, 1024));
    context.setContentType(ParserUtils.detectMediaType(peek, context).toString());
    // The test fails here, before any parsing, if the parser would reject the content by its head
    // and detected type.
    assertTrue(name, parser.isParseable(peek, context));
    // The parser reads the file as a stream, as it would in a pipeline; try-with-resources closes
    // the stream once parse returns.
    try (InputStream in = Files.newInputStream(file)) {
      parser.parse(in, context, new Emitter() {
        @Override
        public void emitDocument(PipelineDocument document, ParserContext ctx) {
          docs.add(document);
        }

        @Override
        public void emitError(IOException e, ParserContext ctx) {
          // Any error the parser emits fails the test at once, instead of leaving it with fewer
          // documents and no reason why.
          throw new AssertionError(e);
        }

        // Stream emissions are ignored, because only emitted documents are collected and checked.
        @Override
        public void emitStream(InputStream stream, ParserContext ctx) {
        }

        @Override
        public void emitStreamWithDocument(InputStream stream, PipelineDocument document, ParserContext ctx) {
        }
      });
    }
    return docs;
  }
}
