/*
 * Tags parts of speech inside the sentences that the sentence detection stage has already marked,
 * so that stage must run earlier on the same fields. For each marked field, every SENTENCE
 * annotation is cut out of the value, tokenized and tagged. Each token becomes a PART_OF_SPEECH
 * annotation whose offsets are shifted back onto the whole field value. The tagger and tokenizer
 * are built from cached models at the start of each process call.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.nlp.NLPAnnotatorModelCache;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.nlp.PartOfSpeechStageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import opennlp.tools.postag.POSTaggerME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;

@AutoDiscover(type = "part-of-speech")
public class PartOfSpeechStage extends SimpleIndexStage<PartOfSpeechStageConfig> {

  private final NLPAnnotatorModelCache modelSupplier;

  @Inject public PartOfSpeechStage(@Assisted StageAssistFactoryParams params, NLPAnnotatorModelCache modelSupplier) {
    super(params);
    this.modelSupplier = modelSupplier;
  }

  @Override public PipelineDocument process(PipelineDocument document, Context context) throws Exception {
    // A new tagger and tokenizer are created per call, and the models are fetched from the cache
    // by their configured locations.
    POSTaggerME tagger = new POSTaggerME(
        modelSupplier.getPartOfSpeechModel(getConfiguration().getPosModelLocation()));
    TokenizerME tokenizer = new TokenizerME(
        modelSupplier.getTokenizerModel(getConfiguration().getTokenizerModelLocation()));
    List<String> sourceFields = getConfiguration().getSource();
    for (String sourceField : sourceFields) {
      List<PipelineField> fields = document.getFields(sourceField);
      for (PipelineField field : fields) {
        // Fields without the sentence marker are left untouched and get no PART_OF_SPEECH
        // metadata.
        if ("true".equals(field.getMetadata(SentenceDetectionStage.HAS_SENTENCE))) {
          List<Annotation> annots = field.getAnnotations();
          List<Annotation> posAnnots = new ArrayList<>();
          // Each sentence annotation's start and end are taken as a span of the field value and
          // cut out as one sentence.
          for (Annotation annot : annots) {
            if (!SentenceDetectionStage.END_OF_SENTENCE_ANNOTATION_TYPE.equals(annot.getType())) {
              continue;
            }
            Long start = annot.getStart();
            Long end = annot.getEnd();
            String sentence;
            // The annotation's start and end are narrowed to int and used as substring bounds, end
            // exclusive.
            sentence = field.getValue().toString().substring(start.intValue(), end.intValue());
            Span[] tokenSpans = tokenizer.tokenizePos(sentence);
            String[] toks = new String[tokenSpans.length];
            for (int i = 0; i < tokenSpans.length; i++) {
              Span span = tokenSpans[i];
              // Tokens are kept in span order, so tags[i] belongs to tokenSpans[i].
              toks[i] = span.getCoveredText(sentence).toString();
            }
            String[] tags = tagger.tag(toks);
            if (tags != null && tags.length > 0) {
              for (int i = 0; i < tags.length; i++) {
                // Token offsets are relative to the sentence and are shifted by its start: a
                // sentence starting at 10 with a token spanning 0 to 5 gives an annotation from 10
                // to 15.
                posAnnots.add(
                    new Annotation("PART_OF_SPEECH", start + tokenSpans[i].getStart(), start + tokenSpans[i].getEnd(),
                        Collections.singletonMap("PART_OF_SPEECH", tags[i])));
              }
            }
          }
          // Set for every marked field, even when no tag was produced.
          field.addMetadata("PART_OF_SPEECH", "true");
          field.addAnnotations(posAnnots);
        }
      }
    }
    return document;
  }
}
