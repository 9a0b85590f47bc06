/*
 * A query rewrite of type "spell" that maps a misspelled surface form to one or more corrected
 * outputs, with an action string and a confidence score. The constructor requires surface_form,
 * copies output when it is non-empty, defaults action to "replace" and defaults confidence to 1.
 * getUniqueConstraintQuery and isExactMatch identify a rewrite by its surface form alone, whereas
 * equals compares every field. So two corrections of the same term with different outputs match
 * exactly but are not equal.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@JsonTypeName("spell")
public class SpellCorrectionQueryRewrite extends QueryRewrite {
    @Annotations.SchemaProperty(name = "surface_form", title = "Misspelled Term", description = "The phrase itself.")
    protected final String surfaceForm;
    @Annotations.SchemaProperty(name = "action", title = "Action", description = "Action to perform")
    protected final String action;
    /**
     * Starts empty and stays empty when the JSON output is null or empty. getOutput returns this
     * internal list rather than a copy.
     */
    @Annotations.SchemaProperty(name = "output", title = "Corrected Term")
    protected final List<String> output = new LinkedList<>();
    /**
     * The constructor default of 1.0 agrees with the defaultValue declared in the schema
     * annotation.
     */
    @Annotations.SchemaProperty(name = "confidence", title = "Confidence", description = "Confidence score from the phrase job.", defaultValue = "1")
    protected final Double confidence;

    @JsonCreator
    public SpellCorrectionQueryRewrite(@JsonProperty("id") String id,
                                       @JsonProperty("surface_form") String surfaceForm,
                                       @JsonProperty("action") String action,
                                       @JsonProperty("output") List<String> output,
                                       @JsonProperty("source") String source,
                                       @JsonProperty("sourceType") String sourceType,
                                       @JsonProperty("createdOn")@JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
                                       @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
                                       @JsonProperty("confidence") Double confidence,
                                       @JsonProperty("reviewer") String reviewer,
                                       @JsonProperty("reviewedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date reviewedOn,
                                       @JsonProperty("review") Review review,
                                       @JsonProperty("deployed") Boolean deployed,
                                       @JsonProperty("tags") List<String> tags) {
        super(uuidIfNeeded(id), source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
        this.surfaceForm = req("surface_form", surfaceForm) ;
        if (output != null && !output.isEmpty()) {
            this.output.addAll(output);
        }
        // An empty action string is treated like a missing one, so both "" and null become
        // "replace".
        this.action = (action != null && !action.isEmpty()) ? action : "replace";
        // Boxes 1 as a Double, so a missing confidence reads back as 1.0.
        this.confidence = (confidence != null) ? confidence : new Double(1);
    }

    @JsonProperty("surface_form")
    public String getSurfaceForm() {
        return surfaceForm;
    }

    @JsonProperty("action")
    public String getAction() {
        return action;
    }

    @JsonProperty("output")
    public List<String> getOutput() {
        return output;
    }

    @JsonProperty("confidence")
    public Double getConfidence() {
        return confidence;
    }

    @Override
    @JsonIgnore
    public Optional<String> getUniqueConstraintQuery() {
        // The query is built only from the surface_form field name and this rewrite's surface
        // form, regardless of output or action.
        return Optional.of(extactMatchQuery("surface_form", surfaceForm));
    }

    @Override
    @JsonIgnore
    public boolean isExactMatch(QueryRewrite qrw) {
        // Against another spell rewrite, only the surface forms are compared. For example,
        // "teh"→["the"] and "teh"→["ten"] match. Any other type falls through to equals, which
        // returns false for it at the instanceof check.
        if (qrw instanceof SpellCorrectionQueryRewrite) {
            SpellCorrectionQueryRewrite other = (SpellCorrectionQueryRewrite)qrw;
            return this.surfaceForm.equals(other.surfaceForm);
        }
        return this.equals(qrw);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SpellCorrectionQueryRewrite)) return false;
        if (!super.equals(o)) return false;
        SpellCorrectionQueryRewrite that = (SpellCorrectionQueryRewrite) o;
        // Unlike isExactMatch, this compares action, output and confidence as well, and output is
        // compared element by element in order.
        return Objects.equals(surfaceForm, that.surfaceForm) &&
                Objects.equals(action, that.action) &&
                Objects.equals(output, that.output) &&
                Objects.equals(confidence, that.confidence);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, together with the superclass hash.
        return Objects.hash(super.hashCode(), surfaceForm, action, output, confidence);
    }
}
