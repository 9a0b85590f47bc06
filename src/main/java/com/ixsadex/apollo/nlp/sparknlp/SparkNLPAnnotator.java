/*
 * Runs a SparkNLPModelRunner on whitespace-normalized text and converts its results, grouped by
 * output name, into an AnnotatedText. Token annotations are added first. POS, NER-converter and
 * sentence results follow, and their inclusive end offsets are converted to exclusive ones.
 */
package com.ixsadex.apollo.nlp.sparknlp;

import com.johnsnowlabs.nlp.JavaAnnotation;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;
import com.ixsadex.apollo.common.models.nlp.DocumentAnnotator;
import com.ixsadex.apollo.common.pipeline.Annotation;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkNLPAnnotator implements DocumentAnnotator {

	private static final Logger LOG = LoggerFactory.getLogger(SparkNLPAnnotator.class);

	private SparkNLPModelRunner runner;

	public SparkNLPAnnotator(SparkNLPModelRunner runner) {
		this.runner = runner;
	}

	@Override
	public AnnotatedText annotate(String rawText) {
		// normalizeSpace trims and collapses whitespace runs, so the runner's offsets refer to
		// cleanText; that is why AnnotatedText wraps cleanText and not rawText.
		String cleanText = StringUtils.normalizeSpace(rawText);
		Map<String, List<JavaAnnotation>> results = runner.run(cleanText);
		AnnotatedText annotatedText = new AnnotatedText(cleanText);

		// Add Token annotations first.
		List<JavaAnnotation> tokenAnnos = results.get("token");
		for (JavaAnnotation anno : tokenAnnos) {
			annotatedText.addAnnotation(Annotation.newAnnotation()
							.withCharOffsets(anno.begin(), anno.end() + 1) // Awkwardly, annotation offsets are INCLUSIVE of the last character, whereas Java substring methods are NOT.
							.withType("TOKEN")
							.create());
		}

		// Only the pos, ner_converter and sentence keys produce annotations here; token was
		// already handled and any other key is ignored.
		for (String sparkNLPAnnotationType : results.keySet()) {
			List<JavaAnnotation> javaAnnotations = results.get(sparkNLPAnnotationType);
			for (JavaAnnotation anno : javaAnnotations) {
				if ("pos".equals(sparkNLPAnnotationType)) {
					annotatedText.addAnnotation(Annotation.newAnnotation()
									.withCharOffsets(anno.begin(), anno.end() + 1)
									.withType("PART_OF_SPEECH")
									.withLabel(anno.result())
									.create());
				} else if ("ner_converter".equals(sparkNLPAnnotationType)) {
					// The entity type comes from the annotation's metadata, falling back to
					// "ENTITY N/A" when the entity key is absent.
					annotatedText.addAnnotation(Annotation.newAnnotation()
									.withCharOffsets(anno.begin(), anno.end() + 1)
									.withType("NAMED_ENTITY")
									.withLabel(anno.metadata().getOrDefault("entity", "ENTITY N/A"))
									.create());
				} else if ("sentence".equals(sparkNLPAnnotationType)) {
					// As with tokens, a sentence reported as 0..11 becomes offsets 0..12.
					annotatedText.addAnnotation(Annotation.newAnnotation()
									.withCharOffsets(anno.begin(), anno.end() + 1)
									.withType("SENTENCE")
									.create());
				}
			}
		}

		return annotatedText;
	}
}
