/*
 * Runs a configured document annotator over every value of each source field. Each value is
 * replaced by the annotator's returned text, and the returned annotations are attached to the
 * field. Annotations whose labels match an extraction rule then have their covered text copied
 * into the rule's target field. init must run before process, since it creates the annotator. The
 * annotate flag and the rules are read from configuration in the constructor and stay fixed for
 * the stage's life. Exceptions are logged, and rethrown only when failOnError is set.
 */
package com.ixsadex.apollo.pipeline.index.stages.nlp;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;
import com.ixsadex.apollo.common.models.nlp.DocumentAnnotator;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.nlp.DocumentAnnotatorFactory;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.nlp.FieldSpecificAnnotationExtractionRule;
import com.ixsadex.apollo.pipeline.index.config.nlp.NLPAnnotatorIndexStageConfig;
import com.ixsadex.apollo.pipeline.nlp.ExtractableAnnotationType;

import java.util.List;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index stage holding the configuration and wrapping the logic needed to run the configured
 * document annotator on the source fields.
 */
@AutoDiscover(type = "nlp-annotator")
public class NLPAnnotatorIndexStage extends SimpleIndexStage<NLPAnnotatorIndexStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(NLPAnnotatorIndexStage.class);

  private DocumentAnnotatorFactory annotatorFactory;

  /**
   * When true, every annotated field gets metadata "indexAnnotations" set to "true".
   */
  private boolean indexAnnotations;
  private List<FieldSpecificAnnotationExtractionRule> extractorRules;

  /**
   * Stays null until init runs with skip turned off.
   */
  private DocumentAnnotator annotator;

  @Inject public NLPAnnotatorIndexStage(@Assisted StageAssistFactoryParams params,
      DocumentAnnotatorFactory annotatorFactory) {
    super(params);
    this.annotatorFactory = annotatorFactory;
    this.indexAnnotations = getConfiguration().getIndexAnnotations();
    this.extractorRules = getConfiguration().getExtractorRules();
  }

  @Override public void init() {
    if (getConfiguration().isSkip()) {
      return;
    }
    // The configured type's name is upper-cased and mapped by name onto the factory's enum;
    // valueOf throws IllegalArgumentException if no constant has that name.
    this.annotator = annotatorFactory.getDocumentAnnotator(DocumentAnnotatorFactory.DocumentAnnotatorType
        .valueOf(getConfiguration().getAnnotatorType().name().toUpperCase()), getConfiguration().getConfigForAnnotatorTypeAsMap());
  }

  @Override
  public PipelineDocument process(final PipelineDocument document, final Context context) throws Exception {
    try {
      List<String> sourceFields = getConfiguration().getSource();
      // Keeps every annotated value per source field in order, so a field with three values maps
      // to three entries.
      Multimap<String, AnnotatedText> fieldNameToAnnotation = ArrayListMultimap.create();
      for (String sourceField : sourceFields) {
        List<PipelineField> fields = document.getFields(sourceField);
        // For every field specified, run NLP processing on it and write the annotations
        for (PipelineField field : fields) {
          String fieldValue = field.getValue().toString();
          AnnotatedText annotatedText = annotator.annotate(fieldValue);
          field.addAnnotations(annotatedText.getAnnotationsAsList());
          // The field value becomes the annotator's returned text, which may differ from the
          // input.
          field.setValue(annotatedText.getText());
          if (indexAnnotations) {
            field.addMetadata("indexAnnotations", String.valueOf(true));
          }
          fieldNameToAnnotation.put(sourceField, annotatedText);
        }
      }
      // Handle any extractor rules set for extracting annotations into their own field
      extractAnnotationsToFields(document, fieldNameToAnnotation);

    } catch (Exception exc) {
      log.error("Failed to run NLPAnnotator on a pipeline document. Exception encountered: ", exc);
      // When failOnError is off, the document is returned with whatever changes were made before
      // the failure, so it can be partly annotated.
      if (getConfiguration().getFailOnError()) {
        throw exc;
      }
    }

    return document;
  }

  /**
   * Process any extractor rules specified to extract annotations into their own fields.
   *
   * @param document the pipeline document to add fields to.
   * @param fieldNameToAnnotatedText a MultiMap of source field names mapped to their annotated text.
   */
  private void extractAnnotationsToFields(PipelineDocument document,
      Multimap<String, AnnotatedText> fieldNameToAnnotatedText) {

    for (FieldSpecificAnnotationExtractionRule rule : extractorRules) {
      // Rules whose source field was not among the configured sources, or had no values, are
      // skipped.
      if (!fieldNameToAnnotatedText.containsKey(rule.getSourceFieldName())) {
        continue;
      }
      List<String> extractedTextList = Lists.newArrayList();
      ExtractableAnnotationType annotationType = rule.getExtractedAnnotationType();
      for (AnnotatedText annotatedText : fieldNameToAnnotatedText.get(rule.getSourceFieldName())) {
        List<Annotation> annotations =
            annotatedText.getAnnotationsByType(annotationType.getAnnotationTypeStringIdentifier());
        for (Annotation annotation : annotations) {
          String label = annotation.getLabel();
          if (label == null) {
            // Null labels are matched as an empty string, so a pattern like ".*" still selects
            // unlabeled annotations while "PERSON" does not.
            label = "";
          }
          Matcher matcher = rule.getLabelPattern().matcher(label);
          // matches needs the whole label to match, so pattern "PER" does not select label
          // "PERSON".
          if (!matcher.matches()) {
            continue;
          }

          String coveredText = annotatedText.getCoveredText(annotation);
          // Covered text from all values of the source field is gathered into one list, in value
          // order.
          extractedTextList.add(coveredText);
        }
      }
      if (!extractedTextList.isEmpty()) {
        // The target field is only written when at least one annotation matched.
        document.addFields(rule.getTargetFieldName(), extractedTextList);
      }
    }
  }

}
