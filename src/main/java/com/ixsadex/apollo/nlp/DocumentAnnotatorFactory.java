/*
 * Builds a DocumentAnnotator for the requested backend from a map of configuration parameters,
 * getting every model from the shared NLPAnnotatorModelCache so that repeated requests for the
 * same location reuse one loaded model. For OPENNLP the sentence model and the name-finder map are
 * always read, while tokenizer, part-of-speech and chunker models are loaded only when their
 * location is not blank and are otherwise passed on as null. For SPARKNLP a perceptron POS model
 * and an NER model are loaded and wrapped in a runner bound to the local Spark session from
 * MLComponent. Any failure while building is rethrown as a RuntimeException.
 */
package com.ixsadex.apollo.nlp;

import com.google.common.collect.Maps;
import com.google.inject.Singleton;
import com.johnsnowlabs.nlp.annotators.ner.dl.NerDLModel;
import com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel;
import com.ixsadex.apollo.common.models.nlp.DocumentAnnotator;
import com.ixsadex.apollo.nlp.opennlp.OpenNLPDocumentAnnotator;
import com.ixsadex.apollo.nlp.sparknlp.SparkNLPAnnotator;
import com.ixsadex.apollo.nlp.sparknlp.SparkNLPModelRunner;
import com.ixsadex.spark.job.ml.MLComponent;

import java.util.Map;

import javax.inject.Inject;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DocumentAnnotatorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(DocumentAnnotatorFactory.class);

  // Predefined keys for opennlp in the configParams
  private static final String SENTENCE_MODEL_LOCATION = "sentenceModelLocation";
  private static final String TOKENIZER_MODEL_LOCATION = "tokenizerModelLocation";
  private static final String POS_MODEL_LOCATION = "posModelLocation";
  private static final String CHUNKER_MODEL_LOCATION = "chunkerModelLocation";
  /**
   * Unlike the other keys, this one maps to a Map from entity name to model location rather than
   * to a single location string.
   */
  private static final String TOKEN_NAME_FINDER_MODEL_LOCATIONS = "tokenNameFinderModelLocations";

  // Predefined keys for SparkNLP
  private static final String NER_MODEL_LOCATION = "nerModelLocation";


  /**
   * Shared cache that loads each model once per location; the Spark session from mlComponent is
   * used only in the SPARKNLP branch.
   */
  private final NLPAnnotatorModelCache nlpAnnotatorModelCache;
  private final MLComponent mlComponent;

  @Inject
  public DocumentAnnotatorFactory(NLPAnnotatorModelCache nlpAnnotatorModelCache, MLComponent mlComponent) {
    this.nlpAnnotatorModelCache = nlpAnnotatorModelCache;
    this.mlComponent = mlComponent;
  }

  /**
   * Each branch ends in a return or a throw in both its try and its catch, so control never falls
   * through from OPENNLP into SPARKNLP.
   */
  public DocumentAnnotator getDocumentAnnotator(DocumentAnnotatorType type, Map<String, Object> configParams) {
    switch (type) {
    case OPENNLP:
      try {
        // The sentence model has no blank check and is always requested, so this location must
        // name an existing resource or the cache raises OpenNlpModelException.
        final SentenceModel sentenceModel = nlpAnnotatorModelCache.getSentenceModel((String) configParams.get(SENTENCE_MODEL_LOCATION));

        // We want tokenizer model to be optional
        String tokenModelLocation = (String) configParams.get(TOKENIZER_MODEL_LOCATION);
        TokenizerModel tokenizerModel = null;
        // isNotBlank treats null, empty and whitespace-only values alike, so an absent key and a
        // value such as "  " both leave the model null.
        if (StringUtils.isNotBlank(tokenModelLocation)) {
          tokenizerModel = nlpAnnotatorModelCache.getTokenizerModel(tokenModelLocation);
        }

        // We want pos model to be optional
        String posModelLocation = (String) configParams.get(POS_MODEL_LOCATION);
        POSModel posModel = null;
        if (StringUtils.isNotBlank(posModelLocation)) {
          posModel = nlpAnnotatorModelCache.getPartOfSpeechModel(posModelLocation);
        }

        // We want the chunker model to be optional
        String chunkerModelLocation = (String) configParams.get(CHUNKER_MODEL_LOCATION);
        ChunkerModel chunkerModel = null;
        if (StringUtils.isNotBlank(chunkerModelLocation)) {
          chunkerModel = nlpAnnotatorModelCache.getChunkerModel(chunkerModelLocation);
        }

        // For each token model mapping, create a token model entry with entity name as the key
        Map<String, TokenNameFinderModel> tokenNameFinderModelsByEntityName = Maps.newHashMap();
        // Each key becomes the entity name and each value a location; a map with two entries, for
        // example, yields two name-finder models. If the key is absent the map is null, and the
        // keySet call fails with a NullPointerException that the catch below wraps.
        Map<String, String> tokenNameFinderLocations = (Map<String, String>) configParams.get(TOKEN_NAME_FINDER_MODEL_LOCATIONS);
        for (String entityName: tokenNameFinderLocations.keySet()) {
          String location = tokenNameFinderLocations.get(entityName);
          tokenNameFinderModelsByEntityName.put(entityName, nlpAnnotatorModelCache.getTokenNameFinderModel(location));
        }

        return new OpenNLPDocumentAnnotator(sentenceModel, tokenizerModel, posModel, tokenNameFinderModelsByEntityName,
              chunkerModel);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // SparkNLP
      case SPARKNLP:
      try {
        String posModelLocation= (String)configParams.get(POS_MODEL_LOCATION);
        String nerModelLocation = (String)configParams.get(NER_MODEL_LOCATION);
        // No blank check or existence check happens here; a bad location surfaces from the cache
        // and is wrapped below.
        PerceptronModel perceptronModel = nlpAnnotatorModelCache.getPerceptronModel(posModelLocation);
        NerDLModel nerDLModel = nlpAnnotatorModelCache.getNerDLModel(nerModelLocation);
        SparkNLPModelRunner runner = new SparkNLPModelRunner(mlComponent.getLocalSparkSQLContext().sparkSession(), perceptronModel, nerDLModel);
        return new SparkNLPAnnotator(runner);
      }
      catch(Exception e){
        // This branch logs before rethrowing, while the OPENNLP branch only rethrows.
        LOG.error("Error while returning a SparkNLPAnnotator instance: ", e);
        throw new RuntimeException(e);
      }
    default:
      // Reached only by enum constants without a case above.
      throw new IllegalArgumentException(type + " not supported!");
    }
  }

  public enum DocumentAnnotatorType {
    OPENNLP,
    SPARKNLP
  }
}
