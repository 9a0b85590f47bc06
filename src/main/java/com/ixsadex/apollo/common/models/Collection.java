/*
 * Holds a collection's identity and settings: a trimmed id, creation time, search cluster, commit
 * interval, feature map, type, metadata and extra properties, plus a Solr create-collection
 * command. Jackson builds it through the annotated constructor, which fills defaults, and writes
 * it back with null fields left out. Unknown properties are ignored on read, while entries in the
 * additional properties map are written as top-level fields. newId copies the settings under
 * another id, and equals and hashCode compare the same fields, leaving out creation and
 * modification times and the Solr command.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.solr.client.CollectionsAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Collection implements Entity, PossiblyHiddenEntity {

  public static final String COLLECTION_ID_KEY = "collectionId";
  public static final String CONFIG_TEMPLATE = "configTemplate";

  @Override
  public String getId() {
    return id;
  }

  /**
   * Returns the live map; as an any-getter its entries are written as top-level JSON fields next
   * to the declared ones.
   */
  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  public final String id;

  public final Date createdAt;

  /**
   * Never null; the constructor always makes its own copy, so later changes to the map passed in
   * do not reach this collection.
   */
  public final Map<String, Feature> features;

  /**
   * Starts as a fresh command; newId passes the same object to the copy instead of creating a new
   * one.
   */
  public CollectionsAPI.CreateCollectionCmd solrParams = new CollectionsAPI.CreateCollectionCmd();

  public String searchClusterId;

  public Date modifiedAt;

  public Integer commitWithin;

  /**
   * getName gives the lower-cased constant name, so CRAWL_DB becomes "crawl_db".
   */
  public enum CollectionType {
      DATA, LOGS, METRICS, SIGNALS, SIGNALS_AGGREGATION, SEARCHLOGS, SYNONYMS, RECOMMENDATIONS, HISTORY, BLOBS,
      MESSAGES, TAXONOMY, CRAWL_DB, JOB_HISTORY, ARCHIVING, AUTOCOMPLETE_DOCUMENTS, QUERY_REWRITE, USER_PREFS,
      JOB_REPORTS, NULL;
      @JsonIgnore
      public String getName(){
          return this.name().toLowerCase();
      }
  }

  /**
   * Not a creator parameter, so Jackson sets this public field after construction; DATA remains
   * when the JSON has no type.
   */
  public Collection.CollectionType type = Collection.CollectionType.DATA;

  public String relatedCollectionId;

  public final Map<String, String> metadata = new HashMap<>();

  private final Map<String, Object> additionalProperties = new HashMap<>();

    public CompositeIdSpec compositeIdSpec;

  /**
   * Trims the id, so " products " becomes "products". A null createdAt becomes the current time
   * and a given one is cloned, features are copied into a new map, and a null searchClusterId
   * becomes "default".
   */
  @JsonCreator
  public Collection(@JsonProperty("id") String id, @JsonProperty("createdAt") Date createdAt,
      @JsonProperty("searchClusterId") String searchClusterId,
      @JsonProperty("commitWithin") Integer commitWithin, @JsonProperty("features") Map<String, Feature> features,
                    @JsonProperty("compositeIdSpec") CompositeIdSpec compositeIdSpec) {
      this.id = null == id ? null : id.trim();
      this.createdAt = createdAt != null ? (Date) createdAt.clone() : new Date();
      if (features == null) {
          this.features = new HashMap<>();
      } else {
          this.features = new HashMap<>(features);
      }
      if (null == searchClusterId) {
          this.searchClusterId = "default";
      } else {
          this.searchClusterId = searchClusterId;
      }
      this.commitWithin = commitWithin;
      this.compositeIdSpec = compositeIdSpec;
  }

  public Collection(String id) {
      // Passes a fresh date and the "default" cluster, so the collection starts with no commit
      // interval, no features and no composite id spec.
      this(id, new Date(), "default", null, null, null);
  }

  /**
   * Builds a collection under another id. Created time, features, modified time, metadata and
   * additional properties are copied; solrParams and compositeIdSpec point at the same objects as
   * this collection, and the related id and type carry over.
   */
  public Collection newId(String id) {
      Collection collection = new Collection(id,
          this.createdAt,
          this.searchClusterId,
          this.commitWithin,
          this.features,
          this.compositeIdSpec);
      collection.solrParams = this.solrParams;
      collection.modifiedAt = this.modifiedAt == null ? null : (Date) this.modifiedAt.clone();
      collection.additionalProperties.putAll(this.additionalProperties);
      collection.metadata.putAll(this.metadata);
      collection.relatedCollectionId = this.relatedCollectionId;
      collection.type = type;
      return collection;
  }

    /**
     * Absent both when the id is missing and when it maps to null.
     */
    public Optional<Feature> getFeature(String featureId) {
        return Optional.fromNullable(features.get(featureId));
    }

    public void setFeature(String featureId, Feature feature) {
        // Writes into this collection's own feature map, which is also what equals and hashCode
        // read.
        features.put(featureId, feature);
    }

  public void addMetadata(String key, String value) {
    metadata.put(key, value);
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  public String getRelatedCollectionId() {
    return relatedCollectionId;
  }

  public void setRelatedCollectionId(String relatedCollectionId) {
    this.relatedCollectionId = relatedCollectionId;
  }

  public Collection.CollectionType getType() {
    return type;
  }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder("Collection{");
        sb.append("id='").append(id).append('\'');
        sb.append(", searchClusterId='").append(searchClusterId).append('\'');
        sb.append(", type=").append(type);
        sb.append(", relatedCollectionId='").append(relatedCollectionId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Uses instanceof, so a subclass instance can equal a Collection. createdAt, modifiedAt and
     * solrParams are not compared, so two collections created at different times can be equal.
     */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Collection))
            return false;

        Collection that = (Collection) o;

        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (features != null ? !features.equals(that.features) : that.features != null)
            return false;
        if (searchClusterId != null ? !searchClusterId.equals(that.searchClusterId) : that.searchClusterId != null)
            return false;
        if (commitWithin != null ? !commitWithin.equals(that.commitWithin) : that.commitWithin != null)
            return false;
        if (type != that.type)
            return false;
        if (relatedCollectionId != null ? !relatedCollectionId.equals(that.relatedCollectionId) : that.relatedCollectionId != null)
            return false;
        if (metadata != null ? !metadata.equals(that.metadata) : that.metadata != null)
            return false;
        if (compositeIdSpec != null ? !compositeIdSpec.equals(that.compositeIdSpec) : that.compositeIdSpec != null)
            return false;
        return additionalProperties != null ? additionalProperties.equals(that.additionalProperties) : that.additionalProperties == null;

    }

    /**
     * Combines the same fields that equals compares, multiplying by 31 at each step so that field
     * order affects the result.
     */
    @Override public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (features != null ? features.hashCode() : 0);
        result = 31 * result + (searchClusterId != null ? searchClusterId.hashCode() : 0);
        result = 31 * result + (commitWithin != null ? commitWithin.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (relatedCollectionId != null ? relatedCollectionId.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (compositeIdSpec != null ? compositeIdSpec.hashCode() : 0);
        result = 31 * result + (additionalProperties != null ? additionalProperties.hashCode() : 0);
        return result;
    }
}
