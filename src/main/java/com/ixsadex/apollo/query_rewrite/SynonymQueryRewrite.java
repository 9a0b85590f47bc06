/*
 * A query rewrite of type "synonym" holding a surface form and a non-empty list of SynonymMapping
 * entries. Each mapping carries its own direction, category, suggestion kind, similarity and
 * count. The constructor requires the surface form, rejects an empty mapping list or one that
 * mixes symmetric and one-way mappings, and defaults count to 0 and confidence to 1.
 * expandSymmetric turns the symmetric mappings into a map in which every term of the group points
 * to all the other terms. isExactMatch and getUniqueConstraintQuery key only on the surface form.
 * equals leaves confidence out.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@JsonTypeName(SynonymQueryRewrite.TYPE)
public class SynonymQueryRewrite extends QueryRewrite {
    public static final String TYPE = "synonym";

    /**
     * The lower-case constant names are the exact strings Jackson reads and writes for these enums
     * by default.
     */
    public enum SynonymDirection { oneway, symmetric };
    public enum SynonymCategory { context, synonym, misspelling, acronym };
    public enum SynonymSuggestion { context, pair };
    /**
     * One synonym entry for the surface form. All fields are final, and the constructor fills
     * defaults for everything except synonym and context, which are stored as given, including
     * null.
     */
    public static class SynonymMapping {
        @Annotations.SchemaProperty(name = "synonym", title = "Synonym")
        private final String synonym;
        @Annotations.SchemaProperty(name = "context", title = "Context")
        private final String context;
        @Annotations.SchemaProperty(name = "direction", title = "Direction")
        @Annotations.EnumProperty
        private final SynonymDirection direction;
        @Annotations.SchemaProperty(name = "similarity", title = "Similarity")
        private final Double similarity;
        @Annotations.SchemaProperty(name = "count", title = "Count")
        private final Integer count;
        @Annotations.SchemaProperty(name = "category", title = "Category")
        @Annotations.EnumProperty
        private final SynonymCategory category;
        @Annotations.SchemaProperty(name = "suggestion", title = "Suggestion")
        @Annotations.EnumProperty
        private final SynonymSuggestion suggestion;

        @JsonCreator
        public SynonymMapping(@JsonProperty("synonym") String synonym,
                              @JsonProperty("context") String context,
                              @JsonProperty("direction") SynonymDirection direction,
                              @JsonProperty("similarity") Double similarity,
                              @JsonProperty("count") Integer count,
                              @JsonProperty("category") SynonymCategory category,
                              @JsonProperty("suggestion") SynonymSuggestion suggestion) {
            this.synonym = synonym;
            this.context = context;
            // A mapping without a direction counts as symmetric, both in the constructor's mix
            // check and in expandSymmetric.
            this.direction = direction != null ? direction : SynonymDirection.symmetric;
            // The int literal 0 widens to 0.0 for a missing similarity.
            this.similarity = similarity != null ? similarity : 0;
            this.count = count != null ? count : 0;

            this.suggestion = suggestion != null ? suggestion : SynonymSuggestion.context;

            // When category is absent, it is derived from the already defaulted suggestion.
            // Example: suggestion pair gives category synonym, and with neither field given both
            // become context. This is why suggestion must be assigned first.
            this.category = category != null ?
                    category :
                    (this.suggestion == SynonymSuggestion.context ? SynonymCategory.context : SynonymCategory.synonym);
        }

        @JsonProperty("similarity")
        public Double getSimilarity() {
            return similarity;
        }

        @JsonProperty("synonym")
        public String getSynonym() {
            return synonym;
        }

        @JsonProperty("context")
        public String getContext() {
            return context;
        }

        @JsonProperty("direction")
        public SynonymDirection getDirection() {
            return direction;
        }

        @JsonProperty("count")
        public Integer getCount() {
            return count;
        }

        @JsonProperty("category")
        public SynonymCategory getCategory() {
            return category;
        }

        @JsonProperty("suggestion")
        public SynonymSuggestion getSuggestion() {
            return suggestion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SynonymMapping)) return false;
            SynonymMapping that = (SynonymMapping) o;
            // Compares all seven fields, including the defaulted ones, so an omitted direction
            // equals an explicit symmetric.
            return Objects.equals(synonym, that.synonym) &&
                    Objects.equals(context, that.context) &&
                    direction == that.direction &&
                    Objects.equals(similarity, that.similarity) &&
                    Objects.equals(count, that.count) &&
                    category == that.category &&
                    suggestion == that.suggestion;
        }

        @Override
        public int hashCode() {
            return Objects.hash(synonym, context, direction, similarity, count, category, suggestion);
        }
    }

    @Annotations.SchemaProperty(name = "surface_form", title = "Surface Form", description = "The term that has synonyms.", required = true)
    protected final String surfaceForm;
    @Annotations.SchemaProperty(name = "count", title = "Count", description = "How many times this term occurred in the signal data when it was discovered")
    protected final Integer count;
    /**
     * The constructor enforces the required flag by rejecting a null or empty list.
     */
    @Annotations.SchemaProperty(name = "mappings", title = "Synonym Mappings", description = "Synonyms for the surface form.", required = true)
    protected final List<SynonymMapping> mappings = new LinkedList<>();
    @Annotations.SchemaProperty(name = "confidence", title = "Confidence", description = "Confidence score from the phrase job.", defaultValue = "1")
    protected final Double confidence;

    @JsonCreator
    public SynonymQueryRewrite(@JsonProperty("id") String id,
                               @JsonProperty("surface_form") String surfaceForm,
                               @JsonProperty("count") Integer count,
                               @JsonProperty("mappings") List<SynonymMapping> mappings,
                               @JsonProperty("source") String source,
                               @JsonProperty("sourceType") String sourceType,
                               @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
                               @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
                               @JsonProperty("confidence") Double confidence,
                               @JsonProperty("reviewer") String reviewer,
                               @JsonProperty("reviewedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date reviewedOn,
                               @JsonProperty("review") Review review,
                               @JsonProperty("deployed") Boolean deployed,
                               @JsonProperty("tags") List<String> tags)
    {
        super(uuidIfNeeded(id), source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
        this.surfaceForm = req("surface_form", surfaceForm) ;
        this.count = count != null ? count : 0;

        // Runs after the superclass constructor, so a missing mapping list fails construction only
        // once the shared fields have already been processed.
        if (mappings == null || mappings.isEmpty()) {
            throw new IllegalArgumentException("At least 1 synonym mapping must be provided!");
        }

        // check that either symmetric or one-way, cannot mix
        long numSymmetric = mappings.stream().
                filter(m -> m.direction == SynonymDirection.symmetric).
                count();

        // Since direction is never null after the mapping's constructor runs, every mapping falls
        // into exactly one of the two counts.
        long numOneway = mappings.stream().
                filter(m -> m.direction == SynonymDirection.oneway).
                count();

        // Example: [symmetric, oneway] is rejected, while [oneway, oneway] or mappings that omit
        // direction are accepted.
        if (numSymmetric > 0 && numOneway > 0) {
            throw new IllegalArgumentException("Synonym mappings should not mix symmetric and one-way mappings! Choose one or the other.");
        }

        // The mappings are copied into the internal list only after both checks pass.
        this.mappings.addAll(mappings);

        this.confidence = (confidence != null) ? confidence : new Double(1);
    }

    /**
     * Builds the query from surface_form alone, so every synonym rewrite for a term shares the
     * same constraint.
     */
    @JsonIgnore
    @Override
    public Optional<String> getUniqueConstraintQuery() {
        return Optional.of(extactMatchQuery("surface_form", surfaceForm));
    }

    /**
     * Against another synonym rewrite, only the surface forms are compared. Any other type falls
     * through to equals, which returns false at its instanceof check.
     */
    @JsonIgnore
    @Override
    public boolean isExactMatch(QueryRewrite qrw) {
        if (qrw instanceof SynonymQueryRewrite) {
            SynonymQueryRewrite other = (SynonymQueryRewrite)qrw;
            return this.surfaceForm.equals(other.surfaceForm);
        }
        return this.equals(qrw);
    }

    @JsonProperty("surface_form")
    public String getSurfaceForm() {
        return surfaceForm;
    }

    @JsonProperty("mappings")
    public List<SynonymMapping> getMappings() {
        // Returns the internal list itself rather than a copy.
        return mappings;
    }

    @JsonProperty("confidence")
    public Double getConfidence() {
        return confidence;
    }

    @JsonProperty("count")
    public Integer getCount() {
        return count;
    }

    /**
     * Returns a raw, immutable empty map when no mapping is symmetric, which includes a rewrite
     * whose mappings are all one-way. Duplicate synonyms collapse, because they are collected into
     * a set. Example: surface "tv" with symmetric synonyms television and telly gives
     * tv→{television, telly}, television→{tv, telly} and telly→{tv, television}.
     */
    @JsonIgnore
    public Map<String,Set<String>> expandSymmetric() {
        Set<String> symmetric =
                mappings.stream().
                        filter(m -> m.direction == SynonymDirection.symmetric).
                        map(m -> m.synonym).
                        collect(Collectors.toSet());

        if (symmetric.isEmpty())
            return Collections.EMPTY_MAP;

        Map<String,Set<String>> symmetricMap = new HashMap<>();
        // The entry for the surface form holds the same set object that the loop below reads from,
        // not a copy.
        symmetricMap.put(surfaceForm, symmetric); // root term needs to be included in new map
        for (String syn : symmetric) {
            // Each synonym's set is built fresh from the shared group set, so no two synonym
            // entries share a set object.
            symmetricMap.put(syn, symmetricSet(surfaceForm, syn, symmetric));
        }
        return symmetricMap;
    }

    /**
     * Copies the set, removes toRem and then adds toAdd, leaving the input set unchanged. Because
     * the removal comes first, toAdd stays present even when it equals toRem.
     */
    private Set<String> symmetricSet(String toAdd, String toRem, Set<String> set) {
        Set<String> newSet = new HashSet<>();
        newSet.addAll(set);
        newSet.remove(toRem);
        newSet.add(toAdd);
        return newSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SynonymQueryRewrite)) return false;
        if (!super.equals(o)) return false;
        SynonymQueryRewrite that = (SynonymQueryRewrite) o;
        // Confidence is not compared, so two rewrites that differ only in confidence are equal.
        return Objects.equals(surfaceForm, that.surfaceForm) &&
                Objects.equals(count, that.count) &&
                Objects.equals(mappings, that.mappings);
    }

    @Override
    public int hashCode() {
        // Leaves confidence out, like equals, so equal rewrites always hash alike.
        return Objects.hash(super.hashCode(), surfaceForm, count, mappings);
    }
}
