/*
 * Models a query rewrite that maps one tail query, its surface form, to a list of improved
 * queries, and maps to and from JSON under the names surface_form and output alongside the rewrite
 * fields held by the base class. The unique-constraint query and isExactMatch look only at the
 * surface form. equals and hashCode also take in the output list and the base class state.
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
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The TYPE value is the JSON subtype name for this class, so a serialized rewrite with this type
 * name is read back as a TailQueryRewrite.
 */
@JsonTypeName(TailQueryRewrite.TYPE)
public class TailQueryRewrite extends QueryRewrite {

    public static final String TYPE = "tail";

    @Annotations.SchemaProperty(name = "surface_form", title = "Tail Query")
    private final String surfaceForm;
    @Annotations.SchemaProperty(name = "output", title = "Improved Query")
    private final List<String> output;

    @JsonCreator
    protected TailQueryRewrite(@JsonProperty("surface_form") String surfaceForm,
                               @JsonProperty("output") List<String> output,
                               @JsonProperty("id") String id,
                               @JsonProperty("source") String source,
                               @JsonProperty("sourceType") String sourceType,
                               @JsonProperty("createdOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date createdOn,
                               @JsonProperty("updatedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date updatedOn,
                               @JsonProperty("reviewer") String reviewer,
                               @JsonProperty("reviewedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date reviewedOn,
                               @JsonProperty("review") Review review,
                               @JsonProperty("deployed") Boolean deployed,
                               @JsonProperty("tags") List<String> tags) {
        super(uuidIfNeeded(id), source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
        this.surfaceForm = surfaceForm;
        this.output = output;
    }

    @JsonProperty("surface_form")
    public String getSurfaceForm() {
        return surfaceForm;
    }

    @JsonProperty("output")
    public List<String> getOutput() {
        return output;
    }

    @Override
    @JsonIgnore
    public Optional<String> getUniqueConstraintQuery() {
        // The constraint matches on surface_form alone, so output plays no part in it.
        return Optional.of(extactMatchQuery("surface_form", surfaceForm));
    }

    @Override
    @JsonIgnore
    public boolean isExactMatch(QueryRewrite qrw) {
        // Two tail rewrites match exactly when their surface forms are equal, whatever their
        // outputs or metadata. This object's surface form must be non-null here, because equals is
        // called on it directly.
        if (qrw instanceof TailQueryRewrite) {
            TailQueryRewrite other = (TailQueryRewrite) qrw;
            return surfaceForm.equals(other.surfaceForm);
        } else {
            // For any other rewrite type, equals fails its instanceof check, so this branch yields
            // false.
            return this.equals(qrw);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TailQueryRewrite)) return false;
        // Base class fields must match before the two local fields are compared.
        if (!super.equals(o)) return false;
        TailQueryRewrite that = (TailQueryRewrite) o;
        return Objects.equals(surfaceForm, that.surfaceForm) &&
                Objects.equals(output, that.output);
    }

    @Override
    public int hashCode() {
        // Mixes in the base hash so that objects equal under equals, which also checks base state,
        // hash alike.
        return Objects.hash(super.hashCode(), surfaceForm, output);
    }
}
