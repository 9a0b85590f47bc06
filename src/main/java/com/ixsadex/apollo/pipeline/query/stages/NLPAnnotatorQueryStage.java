/*
 * Annotates the query text with a configured NLP annotator and copies selected annotation text
 * into request parameters. init builds the annotator and loads the extraction rules from the stage
 * configuration, so it must run before process; when the configuration says skip, neither is set
 * up. process annotates the first value of the configured input parameter, stores the result in
 * the pipeline context under "annotatedQuery", then applies each extraction rule to write matching
 * covered text into its target parameter.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.nlp.AnnotatedText;
import com.ixsadex.apollo.common.models.nlp.DocumentAnnotator;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.nlp.DocumentAnnotatorFactory;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.nlp.ExtractableAnnotationType;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.AnnotationExtractionRule;
import com.ixsadex.apollo.pipeline.query.config.NLPAnnotatorQueryStageConfig;

import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "nlp-annotator-query")
public class NLPAnnotatorQueryStage extends QueryStage<NLPAnnotatorQueryStageConfig> {

    private static final Logger log = LoggerFactory.getLogger(NLPAnnotatorQueryStage.class);

    private DocumentAnnotatorFactory annotatorFactory;
    private LicenseManager licenseManager;
    private DocumentAnnotator documentAnnotator;
    private List<AnnotationExtractionRule> extractorRules;

    @Inject
    public NLPAnnotatorQueryStage(@Assisted StageAssistFactoryParams factoryParams, LicenseManager licenseManager, DocumentAnnotatorFactory annotatorFactory) {
        super(factoryParams);
        this.licenseManager = licenseManager;
        this.annotatorFactory = annotatorFactory;
    }

    @Override
    public void init() {
        if (this.getConfiguration().isSkip()) {
            return;
        }
        // The configured annotator type name is upper-cased and must equal a DocumentAnnotatorType
        // constant name, otherwise valueOf throws IllegalArgumentException and init fails.
        this.documentAnnotator = annotatorFactory.getDocumentAnnotator(DocumentAnnotatorFactory.DocumentAnnotatorType.valueOf(this.getConfiguration().getAnnotatorType().name().toUpperCase()), this.getConfiguration().getConfigForAnnotatorTypeAsMap());
        this.extractorRules = this.getConfiguration().getExtractorRules();
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        // Without the licensed capability the message passes through untouched and nothing is put
        // into the context.
        if (!licenseManager.isCapable("fusion.ai")) {
            return message;
        }
        try {
            String inputFieldName = this.getConfiguration().getInputParam();
            String inputText = message.request.getFirstParam(inputFieldName);
            AnnotatedText annotatedQuery = documentAnnotator.annotate(inputText);
            context.set("annotatedQuery", annotatedQuery);
            extractAnnotations(annotatedQuery, message);
        } catch (Exception e) {
            // Failures are logged with all request params; the message is then returned as it is,
            // unless failOnError is set, in which case the exception propagates to the pipeline.
            log.error("Failed to annotate document {} due to: {}", message.request.getParams(), String.valueOf(e));
            if (this.getConfiguration().getFailOnError()) {
                throw e;
            }
        }
        return message;
    }

    /**
     * Rules run in list order. Each rule gathers the covered text of every annotation of its type
     * whose label fully matches its pattern (matches, not find). A rule with no matches leaves its
     * target parameter untouched.
     */
    private void extractAnnotations(AnnotatedText annotatedQuery, QueryRequestAndResponse message) {
        for(AnnotationExtractionRule rule : extractorRules) {
            List<String> annotatedTextList = Lists.newArrayList();
            ExtractableAnnotationType annotationType = rule.getExtractedAnnotationType();
            List<Annotation> annotations = annotatedQuery.getAnnotationsByType(annotationType.getAnnotationTypeStringIdentifier());
            for(Annotation annotation : annotations) {
                String label = annotation.getLabel();
                // A null label is matched as the empty string, so a pattern that accepts empty
                // text also selects unlabeled annotations.
                if(label == null) {
                    label = "";
                }
                Matcher matcher = rule.getLabelPattern().matcher(label);
                if(matcher.matches()) {
                    String coveredText = annotatedQuery.getCoveredText(annotation);
                    annotatedTextList.add(coveredText);
                }
            }
            if(!annotatedTextList.isEmpty()) {
                if(rule.getFlattenList()) {
                    // Flattening quotes each text and joins them with spaces into a single value,
                    // e.g. new york and boston become "new york" "boston".
                    String joined = annotatedTextList.stream().map(text -> "\"" + text + "\"").collect(Collectors.joining(" "));
                    message.request.putSingleParam(rule.getTargetParamName(), joined);
                } else {
                    message.request.putParams(rule.getTargetParamName(), annotatedTextList);
                }
            }
        }
    }

    public Class<NLPAnnotatorQueryStageConfig> getStageConfigClass() {
        return NLPAnnotatorQueryStageConfig.class;
    }
}
