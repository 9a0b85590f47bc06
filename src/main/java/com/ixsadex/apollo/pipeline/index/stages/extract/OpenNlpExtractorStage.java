/*
 * Extractor stage that finds named entities with OpenNLP models. For each field value it builds a
 * name finder per configured entity type, plus a tokenizer and a sentence detector, from models in
 * NLPAnnotatorModelCache. It then splits the text into sentences, tokenizes each one, and runs
 * every finder over the tokens. Token spans are turned into character offsets in the full text,
 * these become annotations on the field, and the entity texts are returned.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.nlp.NLPAnnotatorModelCache;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.extract.OpenNlpExtractorConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "nlp-extractor")
public class OpenNlpExtractorStage extends ExtractionStage<OpenNlpExtractorConfig.OpenNlpExtractorRule, OpenNlpExtractorConfig> {
  private static final Logger log = LoggerFactory.getLogger(OpenNlpExtractorStage.class);

  final private NLPAnnotatorModelCache modelSupplier;

  @Inject
  public OpenNlpExtractorStage(final NLPAnnotatorModelCache modelSupplier, @Assisted StageAssistFactoryParams params) {
    super(params);
    this.modelSupplier = modelSupplier;
  }

  private Map<String, List<ExtractedEntity>> extract(String text, OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
    Map<String, List<ExtractedEntity>> entities = new HashMap<>();
    Map<String, NameFinderME> finders = new HashMap<>();
    TokenizerME tokenizer;
    SentenceDetectorME sentenceDetector;

    // New finder, tokenizer and detector instances are created on each call, so none is shared
    // between calls; a model load failure surfaces as a RuntimeException.
    try {
      for (String entityType : rule.entityTypeMap.keySet()) {
        entities.put(entityType, new ArrayList<>());
        finders.put(entityType, new NameFinderME(modelSupplier.getTokenNameFinderModel(rule.entityTypeMap.get(entityType))));
      }
      tokenizer = new TokenizerME(modelSupplier.getTokenizerModel(rule.getTokenizerModelLocation()));
      sentenceDetector = new SentenceDetectorME(modelSupplier.getSentenceModel(rule.getSentenceModelLocation()));
    } catch (NLPAnnotatorModelCache.OpenNlpModelException e) {
      throw new RuntimeException(e);
    }

    Span sentences[] = sentenceDetector.sentPosDetect(text);
    for(Span sentenceSpan : sentences) {
      String sentence = sentenceSpan.getCoveredText(text).toString();
      Span nameSpans[] = null;
      Span tokenSpans[] = tokenizer.tokenizePos(sentence);
      for (String entity : entities.keySet()) {
        List<ExtractedEntity> names = entities.get(entity);
        NameFinderME nameFinder = finders.get(entity);

        if (nameFinder != null) {
          nameSpans = nameFinder.find(Span.spansToStrings(tokenSpans, sentence));
          for (Span span : nameSpans) {

            // Name spans count tokens with an exclusive end, so the last token is span.getEnd() -
            // 1 and its character end is exclusive; adding the sentence start gives offsets in the
            // whole text.
            int start = tokenSpans[span.getStart()].getStart();
            int end = tokenSpans[span.getEnd() - 1].getEnd();

            // Example: if the detector puts the second sentence of "Hi. John Smith came." at 4,
            // tokens John[0,4) and Smith[5,10) forming name span [0,2) give "John Smith" at 4 to
            // 14, end exclusive, unlike the inclusive end used by the lookup extractor.
            ExtractedEntity extractedEntity = new ExtractedEntity(sentence.substring(start, end), entity, sentenceSpan.getStart() + start, sentenceSpan.getStart() + end);
            names.add(extractedEntity);
          }
        }
      }
    }
    return entities;
  }

  @Override
  protected List<String> processForEachField(final ExtractionContext context, OpenNlpExtractorConfig.OpenNlpExtractorRule rule) {
    PipelineField field = context.field;
    List<String> res = new ArrayList<>();

    // A null value yields no entities and no annotations.
    if (field.getValue() == null) {
      return res;
    }

    OpenNlpExtractorConfig.OpenNlpExtractorRule openNlpRule = rule;

    Map<String, List<ExtractedEntity>> entities = extract(field.getValue().toString(), openNlpRule);

    for (String entityType : entities.keySet()) {
      for (ExtractedEntity entity : entities.get(entityType)) {
        field.addAnnotation(new Annotation(entity.getEntityType(), entity.getStartIndex(), entity.getEndIndex(), null));
        res.add(entity.getText());
      }
    }

    return res;
  }
}
