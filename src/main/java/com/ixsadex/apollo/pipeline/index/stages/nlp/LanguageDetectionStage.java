/*
 * Detects a language for each configured source name, reading text from both the document's field
 * values under that name and a context property with the same name. Each collected string goes
 * through the text-object factory and then the injected detector. The result is a map from source
 * name to language code. Depending on the configured output type, that map goes into the context
 * under a rendered key, or into the document as one string field per source.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.nlp.LanguageDetectionStageConfig;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detect the language of the configured input field(s), either in the document or in the context,
 * and output the results to either the document or the context (configurable).
 */
@AutoDiscover(type = "lang-detect")
public class LanguageDetectionStage extends SimpleIndexStage<LanguageDetectionStageConfig> {

  private static transient Logger log = LoggerFactory.getLogger(LanguageDetectionStage.class);
  private final LanguageDetector languageDetector;
  private final TextObjectFactory textObjectFactory;

  @Inject
  public LanguageDetectionStage(@Assisted StageAssistFactoryParams params, LanguageDetector languageDetector)
      throws IOException {
    super(params);
    this.languageDetector = languageDetector;
    // Built once per stage instance and reused for every string in every process call.
    textObjectFactory = CommonTextObjectFactories.forDetectingOnLargeText();
  }

  @Override public PipelineDocument process(PipelineDocument document, Context context) throws Exception {
    // Keyed by source name, so one source contributes at most one entry however many strings it
    // yields.
    Map<String, String> results = new HashMap<>();
    for (String source : getConfiguration().getSource()) {
      List<String> toDetect = lookupDetection(source, document, context);
      for (String toD : toDetect) {
        TextObject textObject = textObjectFactory.forText(toD);
        Optional<LdLocale> lang = languageDetector.detect(textObject);
        if (lang.isPresent()) {
          // When a source yields several strings, each successful detection overwrites the last.
          // With field values "Bonjour le monde" and "Hello world" both detected, the entry holds
          // the code for the later one.
          results.put(source, lang.get().getLanguage());
        } else {
          // A failed detection leaves any earlier entry for this source in place, and a source
          // with no successful detection gets no entry at all.
          log.debug("Can't detect language for source: {}", source);
        }
      }
    }
    String output = getConfiguration().getOutputType();
    switch (output) {
      case "context":
        String key = renderTemplate(getConfiguration().getOutputKey(), document, context);
        // The whole map is stored under the key, even when it is empty.
        context.setProperty(key, results);
        break;
      case "document":
        String documentPostfix = getConfiguration().getDocumentPostfix();
        for (Map.Entry<String, String> entry : results.entrySet()) {
          // The field name is the source name plus the postfix, so source "body" with postfix
          // "_lang" yields field "body_lang".
          document.addField(entry.getKey() + documentPostfix, entry.getValue());
          document.addHint(entry.getKey() + documentPostfix, "type_string");
        }
        break;
      default:
        log.warn("Invalid output type: " + getConfiguration().getOutputType()
            + ". Please report this bug to Examplesoft");
    }
    return document;
  }

  private List<String> lookupDetection(String source, PipelineDocument message, Context context) {
    List<String> result = new ArrayList<>();
    // A null or empty list adds nothing, and each value is turned into text with toString.
    List<Object> fieldValues = message.getFieldValues(source);
    if (fieldValues != null && !fieldValues.isEmpty()) {
      for (Object value : fieldValues) {
        result.add(value.toString());
      }
    }
    // The context property is appended after the field values, so its detection is the one kept
    // when it succeeds.
    Object property = context.getProperty(source);
    if (property != null) {
      result.add(property.toString());
    }
    return result;
  }
}
