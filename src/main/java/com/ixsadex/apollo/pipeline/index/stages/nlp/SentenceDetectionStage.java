/*
 * Splits each value of each source field into sentences with an OpenNLP sentence detector. Every
 * sentence is recorded as a SENTENCE annotation holding its start and end offsets in the value.
 * The field gets metadata "sentence" set to "true" when at least one sentence is found. The two
 * public constants are what the part of speech stage reads to find those annotations and that
 * marker.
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
import com.ixsadex.apollo.pipeline.index.config.nlp.SentenceDetectionStageConfig;

import java.util.List;

import javax.inject.Inject;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.util.Span;

@AutoDiscover(type = "sentence-detection")
public class SentenceDetectionStage extends SimpleIndexStage<SentenceDetectionStageConfig> {

  private final NLPAnnotatorModelCache modelSupplier;

  /**
   * Annotation type the part of speech stage filters on to find sentences.
   */
  public static final String END_OF_SENTENCE_ANNOTATION_TYPE = "SENTENCE";
  /**
   * Metadata key the part of speech stage checks before processing a field.
   */
  public static final String HAS_SENTENCE = "sentence";

  @Inject public SentenceDetectionStage(@Assisted StageAssistFactoryParams params, NLPAnnotatorModelCache modelSupplier) {
    super(params);
    this.modelSupplier = modelSupplier;
  }

  @Override public PipelineDocument process(PipelineDocument document, Context context) throws Exception {
    // A detector is built per process call from the cached model at the configured location.
    SentenceDetectorME sentenceDetector =
        new SentenceDetectorME(modelSupplier.getSentenceModel(getConfiguration().getSentenceModelLocation()));
    List<String> sourceFields = getConfiguration().getSource();
    for (String sourceField : sourceFields) {
      List<PipelineField> fields = document.getFields(sourceField);
      for (PipelineField field : fields) {
        Span[] spans = sentenceDetector.sentPosDetect(field.getValue().toString());
        if (spans != null && spans.length > 0) {
          for (Span span : spans) {
            // No label map is attached; start and end are the span's offsets in the field's text.
            Annotation annot = new Annotation(END_OF_SENTENCE_ANNOTATION_TYPE, span.getStart(), span.getEnd(), null);
            field.addAnnotation(annot);
          }
          // Only set when sentences were found, so a value with no detected sentence is skipped by
          // the part of speech stage.
          field.addMetadata(HAS_SENTENCE, "true");
        }
      }
    }
    return document;
  }

}
