/*
 * Tests index stages against models built entirely in memory: OpenNLP models are trained on small
 * repeated corpora, and zip archives hold tab-separated weights and entity lists. All of them are
 * served by name from a static map through an anonymous ResourceLoader. Class setup starts an
 * embedded ZooKeeper server, wires the model cache, annotator factory, ML component and an
 * unlicensed LicenseManager into Guice, and keeps one IndexStageFactory that every test shares.
 * Each test parses a JSON stage config, has the factory create and init the stage, then processes
 * a document and checks fields, annotations or the exception thrown. Teardown stops Spark, closes
 * ZooKeeper and clears the home property.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.nlp.DocumentAnnotatorFactory;
import com.ixsadex.apollo.nlp.NLPAnnotatorModelCache;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.IndexStageFactory;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.stages.extract.OpenNlpExtractorStage;
import com.ixsadex.apollo.pipeline.index.stages.qna.DeepEncodingMLIndexStage;
import com.ixsadex.apollo.pipeline.query.QueryStagesTest;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import com.ixsadex.spark.job.ml.MLComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.namefind.NameSampleDataStream;
import opennlp.tools.namefind.TokenNameFinderFactory;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.postag.POSTaggerFactory;
import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.postag.WordTagSampleStream;
import opennlp.tools.sentdetect.SentenceDetectorFactory;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.sentdetect.SentenceSampleStream;
import opennlp.tools.tokenize.TokenSampleStream;
import opennlp.tools.tokenize.TokenizerFactory;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.PlainTextByLineStream;
import opennlp.tools.util.TrainingParameters;

import org.apache.curator.test.TestingServer;
import org.apache.spark.sql.SparkSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The "nlp-annotator" index stage with the Spark NLP annotator: part-of-speech and entity models zipped in the
 * blob store are read through the model cache into the local Spark session, and the stage annotates a field and
 * extracts the entities its rules ask for into their own field; the "sentence-detection" and "part-of-speech" stages
 * mark sentences and tags, and the "nlp-extractor" stage extracts names, with OpenNLP models from the same cache.
 * The QnA encoding stage ("tf-deep-encoding-index") stays behind its licence.
 */
public class NLPAnnotatorIndexStageTest {
  /**
   * Started in start and closed in stop; its connect string is what the Curator configuration
   * connects to.
   */
  private static TestingServer zk;
  /**
   * Model name to bytes, filled once in start before any test runs; a name absent from this map is
   * what makes the loader report a model as missing, as the test with "models/none.zip" needs.
   */
  private static final Map<String, byte[]> resources = new HashMap<>();
  /**
   * Assigned inside the module lambda of the second injector, so it is set only once that
   * createInjector call has run the module.
   */
  private static IndexStageFactory factory;

  /**
   * Builds a one-entry zip archive in memory from UTF-8 text; the bytes are taken only after the
   * try block, because closing the ZipOutputStream is what writes the archive's central directory.
   */
  private static byte[] zip(String name, String content) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      out.putNextEntry(new ZipEntry(name));
      out.write(content.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    return bytes.toByteArray();
  }

  /** An OpenNLP sentence model trained on a few lines of text. */
  private static byte[] sentenceModel() throws IOException {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 20; i++) {
      text.append("The shop opens at nine. Orders ship the same day.\nReturns are free! Do you need help?\n");
    }
    TrainingParameters params = TrainingParameters.defaultParams();
    // A cutoff of 0 keeps every feature, even one seen only once, which such a small corpus needs
    // to yield a usable model.
    params.put(TrainingParameters.CUTOFF_PARAM, 0);
    // The lambda acts as a stream factory, so the training text can be reopened for each pass; the
    // factory is built for "en" with token-end on and no abbreviation dictionary or custom
    // end-of-sentence characters.
    SentenceModel model = SentenceDetectorME.train("en", new SentenceSampleStream(new PlainTextByLineStream(
        () -> new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)),
        new SentenceDetectorFactory("en", true, null, null), params);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    model.serialize(bytes);
    return bytes.toByteArray();
  }

  /** OpenNLP tokenizer and part-of-speech models trained on a few tagged lines. */
  private static byte[] tokenizerModel() throws IOException {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 20; i++) {
      // In the tokenizer training format, "<SPLIT>" marks a token boundary with no whitespace, so
      // "day." is learned as the two tokens "day" and ".", as the tagging test expects.
      text.append("Orders ship the same day<SPLIT>.\nDo you need help<SPLIT>?\nThe shop opens at nine<SPLIT>.\n");
    }
    TrainingParameters params = TrainingParameters.defaultParams();
    params.put(TrainingParameters.CUTOFF_PARAM, 0);
    // Arguments are the language, no abbreviation dictionary, alphanumeric optimisation on, and
    // the default alphanumeric pattern.
    TokenizerModel model = TokenizerME.train(new TokenSampleStream(new PlainTextByLineStream(
        () -> new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)),
        new TokenizerFactory("en", null, true, null), params);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    model.serialize(bytes);
    return bytes.toByteArray();
  }

  /**
   * Trains the part-of-speech model from lines in word_TAG form, using the same three sentences
   * and the same tags that the tagging test expects back, token for token.
   */
  private static byte[] posModel() throws IOException {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 20; i++) {
      text.append("Orders_NNS ship_VBP the_DT same_JJ day_NN ._.\nDo_VBP you_PRP need_VB help_NN ?_.\n"
          + "The_DT shop_NN opens_VBZ at_IN nine_CD ._.\n");
    }
    TrainingParameters params = TrainingParameters.defaultParams();
    params.put(TrainingParameters.CUTOFF_PARAM, 0);
    POSModel model = POSTaggerME.train("en", new WordTagSampleStream(new PlainTextByLineStream(
        () -> new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)),
        params, new POSTaggerFactory());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    model.serialize(bytes);
    return bytes.toByteArray();
  }

  /**
   * Trains a name finder whose spans sit between "<START:place>" and "<END>"; the line with no
   * names gives negative examples, and the type "place" matches the entityTypes name in the
   * extractor test.
   */
  private static byte[] placeModel() throws IOException {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 20; i++) {
      text.append("We ship to <START:place> Paris <END> .\nStores in <START:place> Rome <END> open at nine .\n"
          + "We ship to <START:place> Rome <END> .\nOrders ship the same day .\n");
    }
    TrainingParameters params = TrainingParameters.defaultParams();
    params.put(TrainingParameters.CUTOFF_PARAM, 0);
    TokenNameFinderModel model = NameFinderME.train("en", "place", new NameSampleDataStream(new PlainTextByLineStream(
        () -> new ByteArrayInputStream(text.toString().getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)),
        params, new TokenNameFinderFactory());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    model.serialize(bytes);
    return bytes.toByteArray();
  }

  @BeforeClass
  public static void start() throws Exception {
    // Passing true starts the server at once, so its connect string is valid straight away.
    zk = new TestingServer(true);
    CuratorConfiguration config = new CuratorConfiguration();
    config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
    // Milliseconds to wait for the connection at startup.
    config.startupConnectMs = Suppliers.ofInstance(5000);
    Injector core = Guice.createInjector(binder -> {
      binder.bind(CuratorConfiguration.class).toInstance(config);
      binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
      binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
    });
    // Must be set before ConfigurationComponent is obtained on the next line; each run gets a
    // fresh temporary directory, and stop clears the property.
    System.setProperty("FUSION_HOME", Files.createTempDirectory("nlp-home").toString());
    ConfigurationComponent configuration = core.getInstance(ConfigurationComponent.class);

    // Weights for the Spark part-of-speech model, one tab-separated rule per line in a single
    // "weights.tsv" entry.
    resources.put("models/pos.zip", zip("weights.tsv", "bias\tNN\t0.1\nw=the\tDT\t2\nw=in\tIN\t2\nw=lives\tVBZ\t2\n"
        + "suf=ves\tVBZ\t1\nprev=DT\tNN\t1\nw=.\t.\t3\nw=maria\tNNP\t2\nw=new\tNNP\t1\nw=york\tNNP\t2\n"));
    resources.put("models/en-sent.bin", sentenceModel());
    resources.put("models/en-token.bin", tokenizerModel());
    resources.put("models/en-pos.bin", posModel());
    resources.put("models/en-place.bin", placeModel());
    // "new york" and "paris" carry LOC and "maria" PER, so the LOC rule in the first test keeps
    // the two places and leaves Maria out of places_ss.
    resources.put("models/ner.zip", zip("entities.tsv", "new york\tLOC\nmaria\tPER\nparis\tLOC\n"));
    ResourceLoader loader = new ResourceLoader() {
      // A fresh stream on each call means every read of a model starts at its first byte; unknown
      // names give null.
      @Override public InputStream get(String name) {
        return resources.containsKey(name) ? new ByteArrayInputStream(resources.get(name)) : null;
      }
      @Override public boolean exists(String name) { return resources.containsKey(name); }
      @Override public List<String> listResources() { return new ArrayList<>(resources.keySet()); }
    };
    MLComponent mlComponent = new MLComponent(configuration, null);
    // The same cache and ML component go to the annotator factory and are bound below, so all
    // stages share one cache.
    NLPAnnotatorModelCache cache = new NLPAnnotatorModelCache(loader, configuration, mlComponent);
    DocumentAnnotatorFactory annotators = new DocumentAnnotatorFactory(cache, mlComponent);
    // Bound as the only LicenseManager, which is why the licensed QnA stage refuses to start.
    LicenseManager unlicensed = QueryStagesTest.unlicensed();
    Guice.createInjector(binder -> {
      binder.bind(DocumentAnnotatorFactory.class).toInstance(annotators);
      binder.bind(NLPAnnotatorModelCache.class).toInstance(cache);
      binder.bind(MLComponent.class).toInstance(mlComponent);
      binder.bind(LicenseManager.class).toInstance(unlicensed);
      // Built with this module's binder; the injector itself is not kept. Only these five stage
      // classes can be created by their JSON "type".
      factory = new IndexStageFactory(ImmutableSet.of(NLPAnnotatorIndexStage.class, SentenceDetectionStage.class, PartOfSpeechStage.class,
          OpenNlpExtractorStage.class, DeepEncodingMLIndexStage.class), binder);
    });
  }

  @AfterClass
  public static void stop() throws Exception {
    // getOrCreate returns the active session or makes one, and stopping it keeps Spark from
    // outliving the class.
    SparkSession.builder().getOrCreate().stop();
    zk.close();
    System.clearProperty("FUSION_HOME");
  }

  /**
   * Parses the JSON, creates the stage by its type with its id and config, and calls init here, so
   * a model that fails to load throws from this method. A type other than nlp-annotator fails the
   * cast.
   */
  private static NLPAnnotatorIndexStage stage(String json) throws Exception {
    StageConfig config = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    NLPAnnotatorIndexStage stage = (NLPAnnotatorIndexStage) (Object) factory.createStage(config.getType(),
        new StageAssistFactoryParams(config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    return stage;
  }

  @Test
  public void entitiesOfTheAnnotatedFieldAreExtracted() throws Exception {
    // Two rules read body: NAMED_ENTITY labels matching LOC go to places_ss, and PART_OF_SPEECH
    // tags matching the regex VB.* go to verbs_ss.
    NLPAnnotatorIndexStage stage = stage("{\"type\":\"nlp-annotator\",\"id\":\"nlp\",\"source\":[\"body\"],\"annotatorType\":\"sparknlp\","
        + "\"sparknlpPOSModel\":\"models/pos.zip\",\"sparknlpNERModel\":\"models/ner.zip\",\"config\":\"{}\",\"failOnError\":true,"
        + "\"extractorRules\":[{\"sourceFieldName\":\"body\",\"extractedAnnotationType\":\"NAMED_ENTITY\",\"labelPattern\":\"LOC\",\"targetFieldName\":\"places_ss\"},"
        + "{\"sourceFieldName\":\"body\",\"extractedAnnotationType\":\"PART_OF_SPEECH\",\"labelPattern\":\"VB.*\",\"targetFieldName\":\"verbs_ss\"}]}");
    PipelineDocument doc = new PipelineDocument("1");
    // The double space after "Maria" is what the last assertion expects to be collapsed.
    doc.setField("body", "Maria  lives in New York. The cat lives in Paris.");
    stage.process(doc, DefaultContext.newContext());

    // Values come in text order; Maria, labelled PER, does not match LOC.
    assertEquals(Arrays.asList("New York", "Paris"), doc.getFieldValues("places_ss"));
    // Each "lives" gets a VBZ tag, which matches VB.*; "in", tagged IN, does not.
    assertEquals(Arrays.asList("lives", "lives"), doc.getFieldValues("verbs_ss"));
    // the field now holds the normalised text the annotations point into
    assertEquals("Maria lives in New York. The cat lives in Paris.", doc.getFirstFieldValue("body"));
  }

  @Test
  public void configsReadFromTheSameJsonAreEqual() throws Exception {
    // Carries no failOnError or extractorRules, so equality is checked on a config using only the
    // base keys.
    String json = "{\"type\":\"nlp-annotator\",\"id\":\"nlp\",\"source\":[\"body\"],\"annotatorType\":\"sparknlp\","
        + "\"sparknlpPOSModel\":\"models/pos.zip\",\"sparknlpNERModel\":\"models/ner.zip\",\"config\":\"{}\"}";
    StageConfig first = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    StageConfig second = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    // Two separate parses must agree on both equals and hashCode.
    assertEquals(first, second);
    assertEquals(first.hashCode(), second.hashCode());
  }

  @Test
  public void sentencesThenPartsOfSpeechAreMarkedWithOpenNlpModels() throws Exception {
    PipelineDocument doc = new PipelineDocument("2");
    doc.setField("body", "Orders ship the same day. Do you need help?");
    // This one field object is held for the whole test, so the later checks see only what the
    // stages add to it in place.
    PipelineField body = doc.getFields("body").get(0);
    // without sentences the part-of-speech stage leaves the field alone
    SimpleIndexStage<?> pos = anyStage("{\"type\":\"part-of-speech\",\"id\":\"p\",\"posModel\":\"models/en-pos.bin\","
        + "\"tokenizerModel\":\"models/en-token.bin\",\"source\":[\"body\"]}");
    // Run before sentence detection on purpose: the stage finds no SENTENCE spans yet and adds
    // nothing.
    pos.process(doc, DefaultContext.newContext());
    assertTrue(body.getAnnotations().isEmpty());

    anyStage("{\"type\":\"sentence-detection\",\"id\":\"s\",\"sentenceModel\":\"models/en-sent.bin\",\"source\":[\"body\"]}")
        .process(doc, DefaultContext.newContext());
    assertEquals("true", body.getMetadata(SentenceDetectionStage.HAS_SENTENCE));
    // Sentence detection splits at "." and "?", giving two spans and marking the field's metadata.
    assertEquals(Arrays.asList("Orders ship the same day.", "Do you need help?"), covered(body, "SENTENCE"));

    // another stage's span over "Orders" is not a sentence and is not tagged
    body.addAnnotation(new Annotation("place", 0, 6, null));
    pos.process(doc, DefaultContext.newContext());
    List<String> tagged = new ArrayList<>();
    for (Annotation a : body.getAnnotations()) {
      if ("PART_OF_SPEECH".equals(a.getType())) {
        // Rebuilds "token/tag" from each annotation's offsets and its PART_OF_SPEECH feature.
        tagged.add(body.getValue().toString().substring((int) a.getStart(), (int) a.getEnd()) + "/" + a.getFeatures().get("PART_OF_SPEECH"));
      }
    }
    // Eleven tokens, with "." and "?" split off as the tokenizer was trained; nothing comes from
    // the "place" span.
    assertEquals(Arrays.asList("Orders/NNS", "ship/VBP", "the/DT", "same/JJ", "day/NN", "./.", "Do/VBP", "you/PRP", "need/VB", "help/NN", "?/."), tagged);
  }

  @Test
  public void placeNamesAreExtractedIntoTheTargetField() throws Exception {
    // The result is read from the returned document, not from doc.
    PipelineDocument doc = new PipelineDocument("3");
    doc.setField("body", "We ship to Paris. Stores in Rome open at nine.");
    // the stage answers with a copy of the document
    PipelineDocument out = anyStage("{\"type\":\"nlp-extractor\",\"id\":\"x\",\"rules\":[{\"source\":[\"body\"],\"target\":\"places_ss\","
        + "\"writeMode\":\"append\",\"sentenceModelLocation\":\"models/en-sent.bin\",\"tokenizerModelLocation\":\"models/en-token.bin\","
        + "\"entityTypes\":[{\"name\":\"place\",\"definition\":\"models/en-place.bin\"}]}]}").process(doc, DefaultContext.newContext());
    // Append mode adds both names in text order.
    assertEquals(Arrays.asList("Paris", "Rome"), out.getFieldValues("places_ss"));
    // The body of the copy also carries "place" spans over the same two words.
    assertEquals(Arrays.asList("Paris", "Rome"), covered(out.getFields("body").get(0), "place"));
  }

  /**
   * Collects the text under every annotation of one type; start is inclusive and end exclusive, so
   * a span of 0 to 6 on "Orders ship" gives "Orders".
   */
  private static List<String> covered(PipelineField field, String type) {
    List<String> texts = new ArrayList<>();
    for (Annotation a : field.getAnnotations()) {
      if (type.equals(a.getType())) texts.add(field.getValue().toString().substring((int) a.getStart(), (int) a.getEnd()));
    }
    return texts;
  }

  /**
   * Same as stage but cast to SimpleIndexStage, so any of the five registered types can be created
   * and inited.
   */
  private static SimpleIndexStage<?> anyStage(String json) throws Exception {
    StageConfig config = ObjectMapperFactory.create().readValue(json, StageConfig.class);
    SimpleIndexStage<?> stage = (SimpleIndexStage<?>) (Object) factory.createStage(config.getType(),
        new StageAssistFactoryParams(config.getId(), DefaultContext.DEFAULT_CONTEXT_FACTORY, new MetricRegistry(), config));
    stage.init();
    return stage;
  }

  /** tf-deep-encoding-index, a QnA stage, needs the "fusion.ai.qa" capability: unlicensed, it does not start. */
  @Test
  public void deepEncodingIsRefusedWithoutALicence() throws Exception {
    try {
      anyStage("{\"type\":\"tf-deep-encoding-index\",\"id\":\"enc\",\"modelId\":\"qna-encoder\",\"documentFeatureField\":\"body\","
          + "\"vectorField\":\"v\",\"clustersField\":\"c\",\"distancesField\":\"d\",\"numClusters\":1}");
      // If no exception is thrown, this fails; its AssertionError is not an
      // UnsupportedOperationException, so the catch below lets it through.
      assertTrue("started without a licence", false);
    } catch (UnsupportedOperationException expected) {
      // The message names the missing capability exactly.
      assertEquals("Required licensed capability not found: fusion.ai.qa", expected.getMessage());
    }
  }

  @Test
  public void aMissingModelFailsTheStageAtInit() throws Exception {
    try {
      stage("{\"type\":\"nlp-annotator\",\"id\":\"nlp2\",\"source\":[\"body\"],\"annotatorType\":\"sparknlp\","
          + "\"sparknlpPOSModel\":\"models/none.zip\",\"sparknlpNERModel\":\"models/ner.zip\",\"config\":\"{}\"}");
      // AssertionError is an Error, not a RuntimeException, so this failure is not swallowed by
      // the catch.
      assertTrue("a stage whose model is missing must not start", false);
    } catch (RuntimeException expected) {
      assertFalse(String.valueOf(expected.getMessage()).isEmpty());
      // The message must name the missing path; String.valueOf turns a null message into "null",
      // so the check fails cleanly instead of throwing.
      assertTrue(String.valueOf(expected.getMessage()), String.valueOf(expected.getMessage()).contains("models/none.zip"));
    }
  }
}
