/*
 * Applies the query rules that an earlier stage placed in the context under "lw.rules" to an
 * existing response, then adds debug output. A SetFacetsRule that does not already set
 * "facet_labels" gets a "field:label" list built from a label table. That table is loaded from a
 * blob and reused for 180 seconds before its version is checked again. Every rule then applies its
 * own response values. When the matching debug parameters are on, the rules, conflict details and
 * tagger tags from the context are added to the response.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.blob.BlobStore;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.RulesAugmentResponseStageConfig;
import com.ixsadex.apollo.query_rewrite.SetFacetsRule;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.JSONResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that applies all matching rules to the query response.
 *
 */
@AutoDiscover(type = "query-rules-augment-response")
public class RulesAugmentResponseStage extends QueryStage<RulesAugmentResponseStageConfig> implements QueryRewriteConstants {
    private static final Logger log = LoggerFactory.getLogger(RulesAugmentResponseStage.class);
    private final ObjectMapper objectMapper;
    private final BlobStore blobStore;
    /**
     * Cached label table. It is null until the first load and is read and replaced only inside the
     * synchronized getLabelLookup.
     */
    private LabelLookup labelLookup;

    // lookup table to support replacing facet names with labels
    private class LabelLookup {
        Map<String, String> labelMap;
        /**
         * Deadline in System.nanoTime units; once reached, the next lookup checks the blob version
         * again.
         */
        long timeoutNanos;
        /**
         * Version of the blob that labelMap was parsed from, used to skip re-parsing an unchanged
         * blob.
         */
        long modelVersion;
        int timeoutSecs;

        LabelLookup(Map<String, String> labelMap, long modelVersion, int maxAgeSecs) {
            this.labelMap = labelMap;
            this.modelVersion = modelVersion;
            this.timeoutSecs = maxAgeSecs;
            updateVersionTimeout();
        }

        /**
         * Compares against the deadline with >=, so a lookup exactly at the deadline counts as
         * expired.
         */
        boolean isVersionTimedOut() {
            return System.nanoTime() >= timeoutNanos;
        }

        void updateVersionTimeout() {
            // Restarts the window from now. For example, timeoutSecs 180 puts the deadline
            // 180,000,000,000 ns ahead.
            timeoutNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(timeoutSecs, TimeUnit.SECONDS);
        }
    }


    @Inject
    public RulesAugmentResponseStage(final @Assisted StageAssistFactoryParams params, ObjectMapper objectMapper, BlobStore blobStore) {
        super(params);
        this.objectMapper = objectMapper;
        this.blobStore = blobStore;
    }

    /**
     * Creates and returns a lookup table for getting good facet labels.
     * <p>
     * A blob can be configured by setting the facetLabelBlobId. The expected format of the blob is one key/value pair
     * per-line, separated by the string described by an expression assigned to the facetLabelParseDelimiter. The
     * expression can either be a simple string, or a regular expression wrapped in anchors, whose first group is
     * the key and second group is the label.
     *
     * @see RulesAugmentResponseStageConfig#getFacetLabelBlobId()
     * @return map of facet field names to labels
     * @throws IOException
     */
    protected synchronized Map<String, String> getLabelLookup() throws IOException {

        // The method is synchronized, so concurrent queries share one load and never see a
        // half-built cache. With no blob configured, every caller gets an empty map and the cache
        // stays unused.
        final String facetLabelBlobId = getConfiguration().getFacetLabelBlobId();
        if (facetLabelBlobId == null) {
            return Collections.emptyMap(); // No blob configured
        }

        // The blob store is consulted only on the first call or once the 180-second window has
        // passed.
        if (labelLookup == null || labelLookup.isVersionTimedOut()) {

            log.debug("Loading facet label lookup blob: {}", facetLabelBlobId);

            Optional<Blob> blobOpt = null;
            try {
                blobOpt = blobStore.getBlob(facetLabelBlobId);
            } catch (IOException e) {
                // Read failures surface as unchecked exceptions and fail the query.
                throw Throwables.propagate(e);
            }

            // A configured but absent blob is treated as a configuration error and fails the
            // query.
            if (!blobOpt.isPresent()) {
                throw new IllegalArgumentException("Blob " + facetLabelBlobId + " not found in BlobStore! Check your configuration and try again.");
            }


            // If the blob version is unchanged, the parsed map is kept and only the window is
            // restarted, so the blob is not read again.
            if (labelLookup != null &&  labelLookup.modelVersion == blobOpt.get().getVersion()) {
                // loaded same version of blob ...
                log.debug("Blob {} hasn't changed (version: {}), so re-using already loaded map containing {} labels.",
                        facetLabelBlobId, labelLookup.modelVersion, labelLookup.labelMap.size());
                labelLookup.updateVersionTimeout();
                return labelLookup.labelMap;
            }

            final String parseDelimiter = getConfiguration().getFacetLabelParseDelimiter();
            // The delimiter is treated as a regex only when it starts with ^ and ends with $; that
            // pattern needs at least two groups, key then label. Any other delimiter is a literal
            // split at its first occurrence: "=" on "a=b=c" gives key "a" and label "b=c". Lines
            // that do not match, or lack the delimiter, are skipped. A later duplicate key
            // replaces the earlier one.
            final Pattern parseRegex = parseDelimiter.startsWith("^") && parseDelimiter.endsWith("$") ? Pattern.compile(parseDelimiter) : null;

            Map<String,String> labels = new HashMap<>();
            BufferedReader in = null;
            String nextLine = null;
            try {
                in = new BufferedReader(new InputStreamReader(blobOpt.get().open(), StandardCharsets.UTF_8));
                while ((nextLine = in.readLine()) != null) {

                    if (parseRegex != null) {
                        Matcher m = parseRegex.matcher(nextLine);
                        if (m.matches()) {
                            labels.put(m.group(1), m.group(2));
                        }
                    } else {
                        int at = nextLine.indexOf(parseDelimiter);
                        if (at != -1) {
                            String key = nextLine.substring(0, at);
                            labels.put(key, nextLine.substring(at + parseDelimiter.length()));
                        }
                    }
                }
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {}
                }
            }

            // The new table replaces the old one with a fixed 180-second lifetime.
            labelLookup = new LabelLookup(labels, blobOpt.get().getVersion(), 180);
            log.debug("Loaded blob {} (version: {}) containing {} labels.", facetLabelBlobId, labelLookup.modelVersion, labelLookup.labelMap.size());
        }

        return labelLookup.labelMap;
    }


    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        // Without a response there is nothing to apply rules or debug output to, so the message
        // returns unchanged.
        if (!message.response.isPresent())
            return message; // Nothing to do if no response

        List<Rule> matchingRules = context.get("lw.rules");
        if (matchingRules != null) {
            // Load any translation lookup tables needed for applicable rules
            // Currently, this is really only needed for SetFacetsRule
            Map<String,String> labels = getLabelLookup();
            // Labels are loaded whenever the rule list exists, even if it is empty. A missing blob
            // therefore fails here. Rules are applied in list order.
            matchingRules.stream().forEachOrdered((rule)-> applyRuleToResponse(rule, message, labels));
        }

        // if debug is on and an object has been appended to the context, add to the message
        appendDebugObject(message, "lw.rules.debug", "applicable_rules", matchingRules);
        // Both rule-related entries are controlled by the lw.rules.debug parameter; each is
        // appended only when its context value is non-null.
        appendDebugObject(message, "lw.rules.debug", "rule_with_conflict", context.get("rule_with_conflict"));

        // Tagger output has its own switch, lw.tagger.debug.
        appendDebugObject(message, "lw.tagger.debug", "tagger", context.get("lw.tagger.tags"));

        return message;
    }

    /**
     * Before its own response values are applied, a SetFacetsRule gets a computed facet_labels
     * entry unless it already defines one. Every rule, SetFacetsRule included, then runs
     * rule.applyToResponse on the message.
     */
    protected void applyRuleToResponse(Rule rule, QueryRequestAndResponse message, Map<String, String> labels) {
        if (rule instanceof SetFacetsRule) {
            // WARNING: this is very tightly coupled to SetFacetsRule

            SetFacetsRule setFacets = (SetFacetsRule)rule;
            boolean hasFacetLabels = false;
            List<Rule.KeyAndValue> responseValues = setFacets.getResponseValues();
            if (responseValues != null) {
                for (Rule.KeyAndValue next : responseValues) {
                   if ("facet_labels".equals(next.key)) {
                       hasFacetLabels = true;
                       break;
                   }
                }
            }

            if (!hasFacetLabels) {
                List<String> facetLabels = new LinkedList<>();
                for (SetFacetsRule.FacetData fd : setFacets.getFacetData()) {
                    String fieldName = fd.getFieldName();
                    // A field without a label falls back to its own name. With labels {brand:
                    // Brand} and fields brand and color, the joined value is
                    // "brand:Brand,color:color".
                    String label = labels.getOrDefault(fieldName, fieldName);
                    facetLabels.add(fieldName + ":" + label);
                }

                if (message.response.isPresent()) {
                    final Response response = message.response.get();
                    // The computed value is applied to the inner response as a single key/value,
                    // before the rule's own response values.
                    Rule.applyToResponse(response.getInnerResponse(),
                            Collections.singletonList(new Rule.KeyAndValue("facet_labels", Joiner.on(",").join(facetLabels))));
                } else {
                    log.trace("No response to augment. Response value rules will not applied.");
                }
            }
        }
        rule.applyToResponse(message);
    }


    /**
     * Appends debugObject under objectKey only when the object is non-null and the debug parameter
     * is on. It assumes a response exists, which process guarantees by returning early. JSON
     * responses take the object directly; other responses get a JSON string from the ObjectMapper,
     * and a serialization failure is only logged.
     */
    private final void appendDebugObject(QueryRequestAndResponse message, String debugOnParam, String objectKey, Object debugObject) {
        if (debugObject == null || !debugOn(message.request.getFirstParam(debugOnParam)))
            return; // nothing to do if no debug object or debug flag not on

        final AbstractResponse response = message.response.get().getInnerResponse();
        if (response instanceof JSONResponse) {
            ((JSONResponse)response).appendObject(objectKey, debugObject);
        } else {
            try {
                response.appendString(objectKey, objectMapper.writeValueAsString(debugObject));
            } catch (Exception exc) {
                log.warn("Failed to serialize object "+debugObject+" to JSON for response key " + objectKey + " due to: " + exc);
            }
        }
    }

    private final boolean debugOn(String debugParamValue) {
        // Only "1", or "true" and "on" in any case, turn debugging on; null and any other value
        // leave it off.
        return (debugParamValue != null && ("1".equals(debugParamValue) || "true".equalsIgnoreCase(debugParamValue) || "on".equalsIgnoreCase(debugParamValue)));
    }

}
