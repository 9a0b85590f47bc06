/*
 * Loads and memoizes NLP models keyed by resource location, with one Guava LoadingCache per model
 * type that loads an entry on the first get for its key. The five OpenNLP model types are built
 * straight from a ResourceLoader stream and are fetched through safeModelGet, which first checks
 * that the resource exists and turns load failures into OpenNlpModelException. The two Spark NLP
 * models are unzipped into a directory with ModelStorageHelper and read with the local Spark
 * session, and their getters call the cache directly. The builders set no size or time limit, so
 * loaded models stay until clearAll invalidates all seven caches and later requests reload from
 * the source.
 */
package com.ixsadex.apollo.nlp;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Singleton;
import com.johnsnowlabs.nlp.annotators.ner.dl.NerDLModel;
import com.johnsnowlabs.nlp.annotators.pos.perceptron.PerceptronModel;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.spark.job.ml.MLComponent;
import com.ixsadex.spark.job.ml.ModelStorageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import opennlp.tools.chunker.ChunkerModel;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.postag.POSModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;
import opennlp.tools.util.model.BaseModel;

import org.apache.spark.ml.util.MLReader;

@Singleton
public class NLPAnnotatorModelCache {
  /**
   * The loader turns location strings into streams and existence checks, while the configuration
   * and ML components are used only by the two Spark loaders.
   */
  private final ResourceLoader loader;
  private final ConfigurationComponent configurationComponent;
  private final MLComponent mlComponent;
  @Inject
  public NLPAnnotatorModelCache(ResourceLoader loader, ConfigurationComponent configurationComponent, MLComponent mlComponent) {
    this.loader = loader;
    this.configurationComponent = configurationComponent;
    this.mlComponent = mlComponent;
  }

  /**
   * The key is the location given to loader.get; try-with-resources closes the stream once the
   * model has been read from it, and the four OpenNLP caches below follow the same pattern.
   */
  LoadingCache<String, SentenceModel> sentenceModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, SentenceModel>() {
    @Override
    public SentenceModel load(String key) throws Exception {
      try (final InputStream is = loader.get(key)) {
        return new SentenceModel(is);
      }
    }
  });

  LoadingCache<String, TokenizerModel> tokenizerModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, TokenizerModel>() {
    @Override
    public TokenizerModel load(String key) throws Exception {
      try (final InputStream is = loader.get(key)) {
        return new TokenizerModel(is);
      }
    }
  });

  LoadingCache<String, POSModel> posModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, POSModel>() {
    @Override
    public POSModel load(String key) throws Exception {
      try (final InputStream is = loader.get(key)) {
        return new POSModel(is);
      }
    }
  });

  LoadingCache<String, ChunkerModel> chunkerModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, ChunkerModel>() {
    @Override
    public ChunkerModel load(String key) throws Exception {
      try (final InputStream is = loader.get(key)) {
        return new ChunkerModel(is);
      }
    }
  });

  LoadingCache<String, TokenNameFinderModel> tokenNameFinderModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, TokenNameFinderModel>() {
    @Override
    public TokenNameFinderModel load(String key) throws Exception {
      try (final InputStream is = loader.get(key)) {
        return new TokenNameFinderModel(is);
      }
    }
  });

  /**
   * The stream is checked for null so that a missing resource fails with a message naming the key
   * and loader class. The model is unzipped into a directory under the name "spark-pos-model" and
   * then loaded from that directory's absolute path by an MLReader bound to the local Spark
   * session.
   */
  LoadingCache<String, PerceptronModel> perceptronModelCache
      = CacheBuilder.newBuilder().build(new CacheLoader<String, PerceptronModel>() {
    @Override
    public PerceptronModel load(String key) throws Exception {
      InputStream is = loader.get(key);
      Preconditions.checkArgument(is != null, "Could not load model at location " + key + " using " + loader.getClass());
      File outputDir = ModelStorageHelper.unzipHelper(configurationComponent, is, "spark-pos-model");
      MLReader<PerceptronModel> reader = PerceptronModel.read();
      reader.session(mlComponent.getLocalSparkSQLContext().sparkSession());
      return reader.load(outputDir.getAbsolutePath());
    }
  });

  /**
   * Same steps as the perceptron cache, using the name "spark-ner-model" for the unzipped
   * directory.
   */
  LoadingCache<String, NerDLModel> nerDLModelCache = CacheBuilder.newBuilder().build(new CacheLoader<String, NerDLModel>() {
    @Override
    public NerDLModel load(String key) throws Exception {
      InputStream is = loader.get(key);
      Preconditions.checkArgument(is != null, "Could not load model at location " + key + " using " + loader.getClass());
      File outputDir = ModelStorageHelper.unzipHelper(configurationComponent, is, "spark-ner-model");
      MLReader<NerDLModel> reader = NerDLModel.read();
      reader.session(mlComponent.getLocalSparkSQLContext().sparkSession());
      return reader.load(outputDir.getAbsolutePath());
    }
  });

  /**
   * The existence check runs on every call, even for keys already cached, so a removed resource is
   * reported before any cached model is returned. A loader failure reaches the caller as an
   * OpenNlpModelException whose cause is the original exception, with Guava's ExecutionException
   * wrapper removed; an IOException from the existence check itself gets its own message.
   */
  private <T extends BaseModel> T safeModelGet(String name, LoadingCache<String, T> cache) throws OpenNlpModelException {
    try {
      if (!loader.exists(name)) {
        throw new OpenNlpModelException("Model resource '" + name + "' not found");
      }
      try {
        return cache.get(name);
      } catch (ExecutionException e) {
        throw new OpenNlpModelException("Could not retrieve model", e.getCause());
      }
    } catch (IOException e) {
      throw new OpenNlpModelException("Could not list model resource", e);
    }
  }

  public SentenceModel getSentenceModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, sentenceModelCache);
  }

  public TokenizerModel getTokenizerModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, tokenizerModelCache);
  }

  public TokenNameFinderModel getTokenNameFinderModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, tokenNameFinderModelCache);
  }

  public POSModel getPartOfSpeechModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, posModelCache);
  }

  public ChunkerModel getChunkerModel(String name) throws OpenNlpModelException {
    return safeModelGet(name, chunkerModelCache);
  }

  /**
   * After this call, the next get for any key runs its loader again and rereads the resource.
   */
  public void clearAll() {
    sentenceModelCache.invalidateAll();
    tokenizerModelCache.invalidateAll();
    tokenNameFinderModelCache.invalidateAll();
    posModelCache.invalidateAll();
    chunkerModelCache.invalidateAll();
    perceptronModelCache.invalidateAll();
    nerDLModelCache.invalidateAll();
  }

  /**
   * Unlike the OpenNLP getters, this skips safeModelGet. A checked exception from the loader, such
   * as an IOException, arrives as ExecutionException, while the IllegalArgumentException from
   * checkArgument arrives from Guava as an unchecked UncheckedExecutionException.
   */
  public PerceptronModel getPerceptronModel(String modelPath) throws ExecutionException {
    return perceptronModelCache.get(modelPath);
  }

  public NerDLModel getNerDLModel(String modelPath) throws ExecutionException {
    return nerDLModelCache.get(modelPath);
  }

  /**
   * Checked exception thrown only by safeModelGet, so only the five OpenNLP getters declare it.
   */
  public static class OpenNlpModelException extends Exception {
    public OpenNlpModelException(String message) { super(message); }
    public OpenNlpModelException(String message, Throwable cause) { super(message, cause); }
  }

  /**
   * Two instances are equal only when each of their seven cache fields is equal under
   * Objects.equals; the injected loader and components are not compared.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NLPAnnotatorModelCache)) return false;
    NLPAnnotatorModelCache that = (NLPAnnotatorModelCache) o;
    return Objects.equals(sentenceModelCache, that.sentenceModelCache) &&
          Objects.equals(tokenizerModelCache, that.tokenizerModelCache) &&
          Objects.equals(posModelCache, that.posModelCache) &&
          Objects.equals(chunkerModelCache, that.chunkerModelCache) &&
          Objects.equals(tokenNameFinderModelCache, that.tokenNameFinderModelCache) &&
          Objects.equals(perceptronModelCache, that.perceptronModelCache) &&
          Objects.equals(nerDLModelCache, that.nerDLModelCache);
  }

  /**
   * Hashes the same seven fields that equals compares, which keeps the two methods consistent.
   */
  @Override
  public int hashCode() {
    return Objects.hash(sentenceModelCache, tokenizerModelCache, posModelCache, chunkerModelCache,
      tokenNameFinderModelCache, perceptronModelCache, nerDLModelCache);
  }
}
