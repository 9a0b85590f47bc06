/*
 * Registers an NLP index pipeline together with its bundled OpenNLP model blobs. Through the
 * blob-based registrar base class it uploads eleven model files from the classpath under
 * nlp/models. It registers one pipeline, nlp-pipeline, built from the default collection template
 * with an OpenNLP extraction stage placed in front. init must run before pipelines are built,
 * since it stores the template client that pipelinesToRegister reads.
 */
package com.ixsadex.apollo.pipeline.index;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.common.PipelineConstants;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.pipeline.AbstractDefaultPipelineRegistrar;
import com.ixsadex.apollo.pipeline.BlobsBasedPipelineRegistrar;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionRule;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

@AutoBindSingleton
public class OpenNlpPipelineRegistrar extends BlobsBasedPipelineRegistrar<IndexPipelineDefinition> {

  /**
   * Name under which the built pipeline is registered.
   */
  public static final String NLP_PIPELINE = "nlp-pipeline";
  /**
   * Blob path prefix; every uploaded model and every model reference in the extraction rules
   * starts with it.
   */
  public static final String MODELS_BLOB_DIR = "nlp/models";
  public static final String MODELS_CONTENT_TYPE = "application/octet-stream";
  public static final String SENTENCE_MODEL = "en-sent.bin";
  public static final String TOKENIZER_MODEL = "en-token.bin";
  public static final String CHUNKER_MODEL = "en-chunker.bin";
  public static final String POS_MODEL = "en-pos-maxent.bin";

  /**
   * Each field and model pair below becomes one extraction rule: entities found by that model are
   * appended to that field.
   */
  public static final String PERSON_FIELD = "person_ss";
  public static final String PERSON_MODEL = "en-ner-person.bin";

  public static final String LOCATION_FIELD = "location_ss";
  public static final String LOCATION_MODEL = "en-ner-location.bin";

  public static final String ORG_FIELD = "organization_ss";
  public static final String ORG_MODEL = "en-ner-organization.bin";

  public static final String DATE_FIELD = "date_ss";
  public static final String DATE_MODEL = "en-ner-date.bin";

  public static final String MONEY_FIELD = "money_ss";
  public static final String MONEY_MODEL = "en-ner-money.bin";

  public static final String PERCENTAGE_FIELD = "percentage_ss";
  public static final String PERCENTAGE_MODEL = "en-ner-percentage.bin";

  public static final String TIME_FIELD = "time_ss";
  public static final String TIME_MODEL = "en-ner-time.bin";

  /**
   * Set by init and read by pipelinesToRegister; it is null until init runs, so building pipelines
   * earlier would throw a NullPointerException.
   */
  private IndexPipelineTemplateClientResource templateClient;

  @Inject
  public OpenNlpPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
    super(curatorComponent, mapper);
  }

  /**
   * The field is assigned before super.init, so it is already in place if the base init asks for
   * the pipelines. The blob collection registrar argument is accepted but not passed on.
   */
  @WhenReady
  public void init(IndexPipelineClientResource pipelineClientResource, IndexStageClientResource stageClientResource,
                   BlobClientResource blobClientResource, IndexPipelineTemplateClientResource templateClient,
                   BlobCollectionRegistrar blobCollectionRegistrar,
                   LinkManager linkManager) throws Exception {
    this.templateClient = templateClient;
    super.init(pipelineClientResource, stageClientResource, blobClientResource, linkManager);
  }

  @Override
  protected String blobType() {
    return BlobResourceType.OPEN_NLP_MODEL.getName();
  }

  @Override
  protected List<BlobToUpload> blobsToUpload() throws Exception {
    // Lists all eleven models, including the sentence, tokenizer, chunker and POS models, which
    // are not entity models. Arrays.asList returns a fixed-size list.
    return Arrays.asList(nlpBlob(SENTENCE_MODEL),
            nlpBlob(TOKENIZER_MODEL),
            nlpBlob(CHUNKER_MODEL),
            nlpBlob(POS_MODEL),
            nlpBlob(LOCATION_MODEL),
            nlpBlob(DATE_MODEL),
            nlpBlob(MONEY_MODEL),
            nlpBlob(ORG_MODEL),
            nlpBlob(PERCENTAGE_MODEL),
            nlpBlob(PERSON_MODEL),
            nlpBlob(TIME_MODEL)
    );

  }

  /**
   * Each model is looked up by absolute classpath path and stored under the blob directory. For
   * example, en-ner-time.bin is read from /blobs/models/en-ner-time.bin and stored as
   * nlp/models/en-ner-time.bin. A missing resource fails at once, naming that path.
   */
  private BlobToUpload nlpBlob(final String name) throws AbstractDefaultPipelineRegistrar.PipelineRegistrarException {
    final String resourcePath = "/blobs/models/" + name;
    // The open stream is handed to BlobToUpload and is not closed here.
    final InputStream is = this.getClass().getResourceAsStream(resourcePath);
    if (is == null) {
      throw new AbstractDefaultPipelineRegistrar.PipelineRegistrarException("Could not find blob " + name + " under '" + resourcePath + "' classpath");
    }
    final BlobMetadata metadata = new BlobMetadata();
    return new BlobToUpload(MODELS_BLOB_DIR + "/" + name, MODELS_CONTENT_TYPE, metadata, is);
  }

  @Override
  protected List<IndexPipelineDefinition> pipelinesToRegister() {
    try {
      // Starts from the default template for the collection named default, so the NLP pipeline
      // runs that template's stages plus the extraction stage.
      IndexPipelineDefinition defaultPipeline = this.templateClient.getDefaultTemplate(
          PipelineConstants.getDefaultIndexPipelineForCollection("default"));

      List<StageConfig> defaultStages = defaultPipeline.getStageConfigurations();
      // Copies the list so that inserting the NLP stage leaves the template's own list untouched.
      List<StageConfig> stages = new ArrayList<>(defaultStages);

      OpenNlpExtractorConfig openNlpStageConfig = new OpenNlpExtractorConfig("open-nlp", Arrays.asList(
          extractionRule(PERSON_FIELD, PERSON_MODEL),
          extractionRule(LOCATION_FIELD, LOCATION_MODEL),
          extractionRule(ORG_FIELD, ORG_MODEL),
          extractionRule(DATE_FIELD, DATE_MODEL),
          extractionRule(TIME_FIELD, TIME_MODEL),
          extractionRule(MONEY_FIELD, MONEY_MODEL),
          extractionRule(PERCENTAGE_FIELD, PERCENTAGE_MODEL)
      ));

      // Index 0 puts extraction ahead of every default stage.
      stages.add(0, openNlpStageConfig);

      // A one-element list, so this registrar registers only nlp-pipeline.
      return Arrays.asList(new IndexPipelineDefinition[]{
          new IndexPipelineDefinition(NLP_PIPELINE, stages)
      });
    } catch (RESTError restError) {
      // Template lookup failures are rethrown unchecked, since this override declares no checked
      // exceptions.
      throw new RuntimeException("Could not build nlp pipeline", restError);
    }
  }

  /**
   * Every rule takes the single source field name .*, appends to its target field rather than
   * replacing it, and shares the sentence and tokenizer models. It adds one entity type named
   * after the target field; for example, PERSON_FIELD gives entity type person_ss with model
   * nlp/models/en-ner-person.bin.
   */
  private OpenNlpExtractorConfig.OpenNlpExtractorRule extractionRule(String targetFieldName, String model) throws RESTValidationError{
    return new OpenNlpExtractorConfig.OpenNlpExtractorRule(
        Arrays.asList(".*"), //source field name
        targetFieldName,
        ExtractionRule.WriteMode.APPEND, //write mode
        MODELS_BLOB_DIR + "/" + SENTENCE_MODEL,
        MODELS_BLOB_DIR + "/" + TOKENIZER_MODEL,

        Arrays.asList(
            new OpenNlpExtractorConfig.EntityType(targetFieldName, MODELS_BLOB_DIR + "/" + model)
        )
    );
  }
}
