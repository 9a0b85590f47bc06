/*
 * A query rewrite of type "simq" that pairs a query with another query judged similar, along with
 * how often each was seen and a similarity score. The constructor passes the shared rewrite
 * metadata to QueryRewrite, with the id first going through uuidIfNeeded. It requires both query
 * strings through req and replaces missing counts and similarity with zero. The getters write the
 * same snake_case keys that the constructor reads. Equality and hashing extend the superclass
 * versions with all five fields of this class.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.List;
import java.util.Objects;

@JsonTypeName("simq")
public class SimilarQueries extends QueryRewrite {
    @Annotations.SchemaProperty(name = "query", title = "Query", description = "A query that has a similar query.")
    protected final String query;
    @Annotations.SchemaProperty(name="similar_query", title="Similar Query", description = "Similar query")
    protected final String similarQuery;
    /**
     * Never null after construction, because a missing count becomes 0.
     */
    @Annotations.SchemaProperty(name="query_count", title="Query Count", description = "Query count")
    protected final Integer queryCount;
    @Annotations.SchemaProperty(name="similar_query_count", title="Similar Query Count", description = "Similar Query count")
    protected final Integer similarQueryCount;
    /**
     * Defaults to 0.0 when absent. No range is enforced here, so any double value is stored as
     * given.
     */
    @Annotations.SchemaProperty(name="similarity", title="Similarity", description = "Measure of how similar the two queries are.")
    protected final Double similarity;

    @JsonCreator
    public SimilarQueries(@JsonProperty("id") String id,
                          @JsonProperty("query") String query,
                          @JsonProperty("query_count") Integer queryCount,
                          @JsonProperty("similar_query") String similarQuery,
                          @JsonProperty("similar_query_count") Integer similarQueryCount,
                          @JsonProperty("similarity") Double similarity,
                          @JsonProperty("source") String source,
                          @JsonProperty("sourceType") String sourceType,
                          @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
                          @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
                          @JsonProperty("reviewer") String reviewer,
                          @JsonProperty("reviewedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date reviewedOn,
                          @JsonProperty("review") Review review,
                          @JsonProperty("deployed") Boolean deployed,
                          @JsonProperty("tags") List<String> tags) {
        super(uuidIfNeeded(id), source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
        // req receives the JSON property name together with the value, for both query strings.
        this.query = req("query", query);
        this.similarQuery = req("similar_query", similarQuery);
        // Because null is replaced by zero, JSON that omits query_count builds an object equal to
        // one that sends 0 explicitly. The same holds for similarity (0.0) and similar_query_count
        // (0).
        this.queryCount = queryCount != null ? queryCount : 0;
        this.similarity = similarity != null ? similarity : 0.0;
        this.similarQueryCount = similarQueryCount != null ? similarQueryCount : 0;
    }

    @JsonProperty("query")
    public String getQuery() {
        return query;
    }

    @JsonProperty("similar_query")
    public String getSimilarQuery() {
        return similarQuery;
    }

    @JsonProperty("query_count")
    public Integer getQueryCount() {
        return queryCount;
    }

    @JsonProperty("similar_query_count")
    public Integer getSimilarQueryCount() {
        return similarQueryCount;
    }

    @JsonProperty("similarity")
    public Double getSimilarity() {
        return similarity;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimilarQueries)) return false;
        if (!super.equals(o)) return false;
        SimilarQueries that = (SimilarQueries) o;
        // The superclass check runs first, so rewrites with matching queries but different shared
        // metadata are not equal.
        return Objects.equals(query, that.query) &&
                Objects.equals(similarQuery, that.similarQuery) &&
                Objects.equals(queryCount, that.queryCount) &&
                Objects.equals(similarQueryCount, that.similarQueryCount) &&
                Objects.equals(similarity, that.similarity);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, together with the superclass hash, which
        // keeps the two consistent.
        return Objects.hash(super.hashCode(), query, similarQuery, queryCount, similarQueryCount, similarity);
    }

}
