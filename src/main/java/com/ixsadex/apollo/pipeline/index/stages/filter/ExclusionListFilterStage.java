package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.component.ResourceLoader;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.ExclusionListFilterConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;

import org.apache.logging.log4j.core.util.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stage to filter out field values found in an exclusion list, loaded from a resource location and/or a list
 * of String values configured in the stage.
 * <p>
 * Each rule applies to its source field. A field whose value is in the exclusion list is removed from the document.
 * If skipDocument is true for the rule, the whole document is discarded instead.
 */
@AutoDiscover(type = "exclusion-filter")
public class ExclusionListFilterStage extends SimpleIndexStage<ExclusionListFilterConfig> {

    private static final Logger log = LoggerFactory.getLogger(ExclusionListFilterStage.class);

    private final ResourceLoader loader;
    /**
     * Holds one exclusion set per rule, filled once in init(). process() looks each set up by the
     * same rule objects from the configuration.
     */
    private final Map<ExclusionListFilterConfig.ExclusionFilterRule, Set<String>> exclusionFilters;

    @Inject
    public ExclusionListFilterStage(@Assisted StageAssistFactoryParams params, ResourceLoader loader) throws IOException {
        super(params);
        this.loader = loader;
        this.exclusionFilters = new HashMap<>();
    }

    @Override
    public void init() {
        super.init();
        // Every rule's list is loaded before any document is processed. A read error is rethrown,
        // and a missing resource or an empty list throws from loadExcludesList, so the stage fails
        // to start rather than running without a list.
        for (ExclusionListFilterConfig.ExclusionFilterRule rule : getConfiguration().getFilters()) {
            try {
                exclusionFilters.put(rule, loadExcludesList(rule));
            } catch (IOException e) {
                Throwables.rethrow(e);
            }
        }
    }

    /**
     * Removes fields whose values are in the exclusion list, or discards the document if the rule asks for it.
     *
     * @param document that will be transformed based on the configuration
     * @return transformed document, or null if the document is discarded
     */
    @Override
    public PipelineDocument process(final PipelineDocument document, Context context) {

        // Starts from a copy with the same id, metadata, commands and hints but no fields. Only
        // fields that pass every rule are added back.
        PipelineDocument tempDocument = new PipelineDocument(document.getId(), new ArrayList<>(), document.getMetadata(), document.getCommands(), document.getHints());
        for (String name : document.getAllFieldNames()) {
            for (PipelineField field : document.getFields(name)) {

                boolean removeField = false;
                for (ExclusionListFilterConfig.ExclusionFilterRule rule : getConfiguration().getFilters()) {
                    // Rules bind to field names without regard to case, and one field may be
                    // checked by several rules.
                    if (!rule.getSourceField().equalsIgnoreCase(name)) {
                        continue;
                    }

                    Set<String> excludes = exclusionFilters.get(rule);

                    // A null value is never compared, so null-valued fields are always kept.
                    if (field.getValue() == null) {
                        continue;
                    }
                    String value = String.valueOf(field.getValue());
                    if (rule.getRegexPattern() != null) {
                        Matcher matcher = rule.getRegexPattern().getPattern().matcher(value);
                        // When a regex is set, the value compared is the configured group of the
                        // last match. If nothing matches, the whole value is compared.
                        while (matcher.find()) {
                            value = matcher.group(rule.getRegexPattern().getGroup());
                        }
                    }
                    // For case-insensitive rules the set was lower-cased at load time, so only the
                    // value needs lowering here.
                    if ((rule.getCaseSensitive() && excludes.contains(value)) || (!rule.getCaseSensitive() && excludes.contains(value.toLowerCase()))) {
                        removeField = true;
                        // skipDocument drops the whole document on the first excluded value,
                        // discarding any fields already copied.
                        if (rule.getSkipDocument()) {
                            log.debug("Discarding the pipeline document " + document.getId() + "in filter-exclusion-stage: " + getConfiguration().getId());
                            getMetricRegistry().meter("skip.doc").mark();
                            return null;
                        }
                        break;
                    }

                }
                // Add the field to the transformed document
                if (removeField) {
                    // An excluded field is not copied, and hints for its name are cleared.
                    tempDocument.removeAllHints(name);
                } else {
                    tempDocument.addField(field);
                }
            }
        }
        return tempDocument;

    }

    /**
     * A helper method that loads the exclusion list from a resource location and the configured exclude values.
     *
     * @param rule that applies the exclude terms
     * @return the set of exclude terms, lower-cased unless the rule is case sensitive
     * @throws IOException if the resource cannot be read
     */
    private Set<String> loadExcludesList(ExclusionListFilterConfig.ExclusionFilterRule rule) throws IOException, NotFoundException {
        // initialize the local cache of exclude terms
        Set<String> excludes = new HashSet<>();
        String line;

        // load the resource at the location, if one is specified, one value per line
        if (rule.getLocation() != null) {
            // A missing resource fails with NotFoundException instead of giving an empty list.
            if (!loader.exists(rule.getLocation())) {
                log.error("Could not locate resource: " + rule.getLocation());
                throw new NotFoundException("Could not locate resource: " + rule.getLocation());
            }
            InputStream is = loader.get(rule.getLocation());

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            // Each line becomes one term exactly as read. Lines are not trimmed, so spaces around
            // a term are part of it.
            while ((line = br.readLine()) != null) {
                if (rule.getCaseSensitive()) {
                    excludes.add(line);
                } else {
                    excludes.add(line.toLowerCase());
                }
            }
            br.close();
            is.close();
        }
        // also add the exclude values configured in the stage
        if (rule.getExcludeValues() != null) {
            List<String> excludeValues = rule.getExcludeValues();
            for (String excludeValue : excludeValues) {
                if (rule.getCaseSensitive()) {
                    excludes.add(excludeValue);
                } else {
                    excludes.add(excludeValue.toLowerCase());
                }
            }
        }

        // An empty set is rejected, so a rule with neither a location nor excludeValues, or with
        // only empty sources, makes init() fail.
        if (excludes.size() == 0) {
            throw new IllegalArgumentException("Nothing in the excludes list. Exclusion values are not defined in the 'excludeValues' list or the exclude blob name in 'location'");
        }
        return excludes;
    }
}
