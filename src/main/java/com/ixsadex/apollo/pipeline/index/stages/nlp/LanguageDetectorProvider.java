/*
 * Builds a single language detector when constructed, from every built-in language profile and the
 * standard n-gram extractor, and logs how long the build took. get hands out that same instance on
 * every call, and the Singleton annotation has the injector create one provider, so the model
 * loads once.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import com.google.common.base.Stopwatch;
import com.google.inject.Provider;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the language detection model
 */
@Singleton
public class LanguageDetectorProvider implements Provider<LanguageDetector> {

  private static final Logger LOG = LoggerFactory.getLogger(LanguageDetectorProvider.class);

  private final LanguageDetector languageDetector;

  public LanguageDetectorProvider() throws IOException {
    Stopwatch timer = Stopwatch.createStarted();
    // Failure to read the profiles surfaces as an IOException from the constructor, so no provider
    // is created.
    List<LanguageProfile> languageProfiles = new LanguageProfileReader().readAllBuiltIn();
    languageDetector =
        LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(languageProfiles).build();
    LOG.info("Language detection model built in {} ms", timer.stop().elapsed(TimeUnit.MILLISECONDS));
  }

  @Override public LanguageDetector get() {
    // Every stage that injects a detector shares this one instance.
    return languageDetector;
  }

}
