/*
 * Holds and validates the settings of a pipeline stage that finds an existing document related to
 * the one being indexed and applies an atomic update of selected fields to it. Jackson builds it
 * through the annotated constructor, which checks the settings and pulls the ${...} parameter
 * names out of the real-time get and lookup query templates. At run time, documentMatchesRTG and
 * documentMatches fill those templates with the first values of same-named fields of the incoming
 * document. checkLookupCriteria then applies the optional "field == value" or "field != value"
 * gate. A null result from either method means no lookup should be made for that document.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The JSON type name comes from TYPE, so the value "update-existing-doc" marks this stage type in
 * serialized pipeline configs, while the Schema annotation supplies the title and description
 * shown for it.
 */
@JsonTypeName(value = UpdateRelatedDocConfig.TYPE)
@Annotations.Schema(type = UpdateRelatedDocConfig.TYPE,
    title = "Update Related Document",
    description = "This stage performs an atomic update on an existing document that is related to a document currently being " +
        "processed in the pipeline. For instance, you can use this stage to set the 'has_clicks' flag on a request signal when the " +
        "first click signal is indexed.",
    category = "Indexing", categoryPriority = 4)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UpdateRelatedDocConfig extends StageConfig {

  /**
   * Captures the name inside a ${...} placeholder, letting through word characters, dots and
   * hyphens; for "id:${req.id}" group 1 is "req.id", and "${}" yields an empty name.
   */
  private static final Pattern findParamPattern = Pattern.compile("\\$\\{([\\w\\.\\-]*)?\\}");
  /**
   * Used with matches(), so the whole normalized criteria string must be one comparison, such as
   * "type == click" giving groups "type", "==" and "click"; the optional single space works
   * because the constructor collapses whitespace runs first.
   */
  private static final Pattern criteriaExprPattern = Pattern.compile("(\\w*)\\s?(==|!=)\\s?(\\w*)");

  public static final String TYPE = "update-existing-doc";
  public static final String ID_FIELD = "idField";
  public static final String COLLECTION = "collection";
  public static final String RTG_QUERY = "realTimeGetQuery";
  public static final String LOOKUP_SORT = "lookupSort";
  public static final String LOOKUP_QUERY = "lookupQuery";
  public static final String APPLY_LOOKUP_CRITERIA = "applyLookupCriteria";
  public static final String FIELDS_TO_UPDATE = "fieldsToUpdate";
  public static final String COMMIT_WITHIN_OVERRIDE = "commitWithinOverride";
  public static final String SECS_TO_CACHE_RECENTLY_UPDATED_DOCS = "secsToCacheRecentlyUpdatedDocs";

  @Annotations.SchemaProperty(
      name = RTG_QUERY,
      title = "Find Related Document (RTG)",
      required = false,
      hints = "lengthy",
      description = "Solr query to lookup the related document to update using a real-time get request; the query should uniquely identify the document to be updated."
  )
  private final String realTimeGetQuery;

  @Annotations.SchemaProperty(
      name = LOOKUP_QUERY,
      title = "Find Related Document (Query)",
      required = false,
      hints = "lengthy",
      description = "Solr query to lookup the related document to update; only the first document returned in the results will be used."
  )
  private final String lookupQuery;

  @Annotations.SchemaProperty(
      name = LOOKUP_SORT,
      title = "Sort Order",
      required = false,
      description = "Sort order to select the top document returned for the lookup query results; not used when doing a real-time get."
  )
  private final String lookupSort;

  @Annotations.SchemaProperty(
      name = APPLY_LOOKUP_CRITERIA,
      title = "Only lookup related docs when",
      description = "Optional criteria to determine if this stage should try to find related documents to update for a given input document"
  )
  private final String applyLookupCriteria;

  @Annotations.SchemaProperty(
      name = FIELDS_TO_UPDATE,
      title = "Fields to Update",
      required = true,
      description = "One or more fields to set on the document; the value can be pulled from the main document or simply a constant provided by this config"
  )
  private final List<KeyValue> fieldsToUpdate = new LinkedList<>();

  @Annotations.SchemaProperty(
      name = COLLECTION,
      title = "Collection",
      hints = {"advanced"},
      group = "advanced",
      description = "Fusion collection to lookup the related document to update; if not set, then the collection is pulled from the index pipeline context"
  )
  private final String collection;

  @Annotations.SchemaProperty(
      name = ID_FIELD,
      title = "ID Field",
      hints = {"advanced"},
      group = "advanced",
      defaultValue = "id",
      description = "Name of the unique key field for the related document to lookup"
  )
  private final String idField;

  @Annotations.SchemaProperty(
      name = COMMIT_WITHIN_OVERRIDE,
      title = "Commit Within Override",
      hints = {"advanced"},
      group = "advanced",
      description = "Number of millis to commit the atomic update; if not provided, then the default commitWithin setting for the collection will be used"
  )
  private final Integer commitWithinOverride;

  @Annotations.SchemaProperty(
      name = SECS_TO_CACHE_RECENTLY_UPDATED_DOCS,
      title = "Seconds to Cache Recent Updates",
      hints = {"advanced"},
      group = "advanced",
      description = "Number of seconds to cache recently updated docs to avoid a lookup / redundant update; keep this under a few minutes to avoid missing updates. Set to -1 to disable this behavior."
  )
  private final Integer secsToCacheRecentlyUpdatedDocs;

  /**
   * Placeholder names found in lookupQuery and realTimeGetQuery, filled in by the constructor;
   * each is empty when its query is null.
   */
  private final Set<String> lookupParams;
  private final Set<String> rtgParams;
  /**
   * Built from the normalized criteria, and its groups are read for every document in
   * checkLookupCriteria; it is null when no criteria were given.
   */
  private final Matcher applyLookupCriteriaMatcher;

  @JsonCreator
  public UpdateRelatedDocConfig(
      @JsonProperty("id") String id,
      @JsonProperty(COLLECTION) String collection,
      @JsonProperty(RTG_QUERY) String realTimeGetQuery,
      @JsonProperty(LOOKUP_QUERY) String lookupQuery,
      @JsonProperty(LOOKUP_SORT) String lookupSort,
      @JsonProperty(APPLY_LOOKUP_CRITERIA) String applyLookupCriteria,
      @JsonProperty(FIELDS_TO_UPDATE) List<KeyValue> fieldsToUpdate,
      @JsonProperty(ID_FIELD) String idField,
      @JsonProperty(COMMIT_WITHIN_OVERRIDE) Integer commitWithinOverride,
      @JsonProperty(SECS_TO_CACHE_RECENTLY_UPDATED_DOCS) Integer secsToCacheRecentlyUpdatedDocs
  ) {
    super(id);
    this.collection = collection;
    // The default must be set before the real-time get check below, because that check compares
    // the query prefix with this.idField.
    this.idField = idField != null ? idField : "id";

    // sanity checks
    this.realTimeGetQuery = realTimeGetQuery;
    // A real-time get query must begin with the unique key field name; with the default idField,
    // "id:${request_id}" passes and "doc_id:${x}" throws.
    if (realTimeGetQuery != null && !realTimeGetQuery.startsWith(this.idField))
      throw new IllegalArgumentException("Real-time Get query should start with: "+this.idField);

    this.lookupQuery = lookupQuery;
    this.lookupSort = lookupSort;
    this.commitWithinOverride = commitWithinOverride;
    this.secsToCacheRecentlyUpdatedDocs = secsToCacheRecentlyUpdatedDocs;

    lookupParams = new HashSet<>();
    if (lookupQuery != null) {
      Matcher m = findParamPattern.matcher(lookupQuery);
      while (m.find())
        lookupParams.add(m.group(1));
      // A lookup query with no placeholders would match the same documents for every input, so it
      // is rejected even if a valid real-time get query is also set.
      if (lookupParams.isEmpty())
        throw new IllegalArgumentException("Lookup query '"+lookupQuery+"' has no params to uniquely identify related documents from incoming documents!");
    }

    rtgParams = new HashSet<>();
    if (realTimeGetQuery != null) {
      Matcher m = findParamPattern.matcher(realTimeGetQuery);
      while (m.find())
        rtgParams.add(m.group(1));
      if (rtgParams.isEmpty())
        throw new IllegalArgumentException("Real-time Get query '"+realTimeGetQuery+"' has no params to uniquely identify related documents from incoming documents!");
    }

    // At least one of the two queries must be present, and any query that is given has already
    // been shown to contain a placeholder.
    if (lookupParams.isEmpty() && rtgParams.isEmpty())
      throw new IllegalArgumentException("No criteria to identify related documents found! Please provide a valid lookup and/or real-time get query.");

    if (applyLookupCriteria != null && !applyLookupCriteria.trim().isEmpty()) {
      // Trimming and collapsing whitespace first lets inputs like "  type   ==  click " reduce to
      // "type == click", which the single-space-tolerant pattern accepts; the stored, normalized
      // string is what getters, equals and hashCode see.
      this.applyLookupCriteria = applyLookupCriteria.trim().replaceAll("\\s+"," ");
      applyLookupCriteriaMatcher = criteriaExprPattern.matcher(this.applyLookupCriteria);
      if (!applyLookupCriteriaMatcher.matches())
        throw new IllegalArgumentException("Supplied value '"+applyLookupCriteria+"' for '"+APPLY_LOOKUP_CRITERIA+"' does not match regex: "+criteriaExprPattern.pattern());
    } else {
      // Blank or whitespace-only criteria count as no criteria, so checkLookupCriteria passes
      // every query through unchanged.
      this.applyLookupCriteria = null;
      this.applyLookupCriteriaMatcher = null;
    }

    if (fieldsToUpdate == null || fieldsToUpdate.isEmpty())
      throw new IllegalArgumentException("At least one field to update is required!");

    // Elements are added to the field's own list, so later changes to the caller's list do not
    // affect this config; the getter, however, returns this internal list.
    this.fieldsToUpdate.addAll(fieldsToUpdate);
  }

  @JsonProperty(COLLECTION)
  public String getCollection() {
    return collection;
  }

  @JsonProperty(LOOKUP_QUERY)
  public String getLookupQuery() {
    return lookupQuery;
  }

  /**
   * Only the configured values are compared; the parameter sets and the matcher are derived from
   * them in the constructor, so equal inputs yield equal derived state.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    UpdateRelatedDocConfig that = (UpdateRelatedDocConfig) o;
    return Objects.equals(realTimeGetQuery, that.realTimeGetQuery) &&
        Objects.equals(lookupQuery, that.lookupQuery) &&
        Objects.equals(lookupSort, that.lookupSort) &&
        Objects.equals(applyLookupCriteria, that.applyLookupCriteria) &&
        Objects.equals(fieldsToUpdate, that.fieldsToUpdate) &&
        Objects.equals(collection, that.collection) &&
        Objects.equals(idField, that.idField) &&
        Objects.equals(commitWithinOverride, that.commitWithinOverride) &&
        Objects.equals(secsToCacheRecentlyUpdatedDocs, that.secsToCacheRecentlyUpdatedDocs);
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        super.hashCode(),
        realTimeGetQuery,
        lookupQuery,
        lookupSort,
        applyLookupCriteria,
        fieldsToUpdate,
        collection,
        idField,
        commitWithinOverride,
        secsToCacheRecentlyUpdatedDocs);
  }

  @JsonProperty(LOOKUP_SORT)
  public String getLookupSort() {
    return lookupSort;
  }

  @JsonProperty(RTG_QUERY)
  public String getRealTimeGetQuery() {
    return realTimeGetQuery;
  }

  @JsonProperty(APPLY_LOOKUP_CRITERIA)
  public String getApplyLookupCriteria() {
    return applyLookupCriteria;
  }

  @JsonProperty(FIELDS_TO_UPDATE)
  public List<KeyValue> getFieldsToUpdate() {
    return fieldsToUpdate;
  }

  @JsonProperty(ID_FIELD)
  public String getIdField() {
    return idField;
  }

  @JsonProperty(COMMIT_WITHIN_OVERRIDE)
  public Integer getCommitWithinOverride() {
    return commitWithinOverride;
  }

  @JsonProperty(SECS_TO_CACHE_RECENTLY_UPDATED_DOCS)
  public Integer getSecsToCacheRecentlyUpdatedDocs() {
    return secsToCacheRecentlyUpdatedDocs;
  }

  @JsonIgnore
  public void updateLabel(String label) {
    setLabel(label);
  }

  /**
   * Real-time get templates are filled with raw, unescaped field values, unlike the escaped values
   * used for the lookup query in documentMatches.
   */
  protected String buildRelatedLookupQueryFromCurrentDoc(PipelineDocument doc, String queryTmpl, Set<String> params) {
    return buildQueryFromCurrentDoc(doc, queryTmpl, params, false);
  }

  /**
   * Every occurrence of each ${param} is replaced by the first value of the document field with
   * that name, turned into text with toString(). If any parameter field has no value, the method
   * returns null rather than a half-filled query. Example: the template "id:${req_id}" and a
   * document with req_id "a-1" give "id:a\-1" when escaping and "id:a-1" when not.
   */
  private String buildQueryFromCurrentDoc(PipelineDocument doc, String queryTmpl, Set<String> params, boolean escapeValues) {
    String query = queryTmpl;
    for (String param : params) {
      Object paramValue = doc.getFirstFieldValue(param);
      if (paramValue == null)
        return null;

      String value = paramValue.toString();
      query = query.replace("${"+param+"}", escapeValues ? escapeQueryChars(value) : value);
    }
    return query;
  }

  /**
   * Places a backslash before each query-syntax character and before each whitespace character, so
   * "a b:c" becomes "a\ b\:c" and the value is read as a single literal term.
   */
  private static String escapeQueryChars(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
          || c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
          || c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/'
          || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Returns the filled real-time get query, or null when the document is null, no real-time get
   * query is configured, a parameter field is missing, or the criteria reject the document.
   */
  @JsonIgnore
  public String documentMatchesRTG(PipelineDocument doc) {
    if (doc != null && realTimeGetQuery != null) {

      String rtg = buildRelatedLookupQueryFromCurrentDoc(doc, realTimeGetQuery, rtgParams);
      if (rtg != null)
        return checkLookupCriteria(doc, rtg);
    }
    return null;
  }

  /**
   * Works like documentMatchesRTG but for the lookup query, and escapes the substituted values;
   * callers can treat a null result as no search for this document.
   */
  @JsonIgnore
  public String documentMatches(PipelineDocument doc) {
    if (doc != null && lookupQuery != null) {

      String query = buildQueryFromCurrentDoc(doc, lookupQuery, lookupParams, true);
      if (query != null)
        return checkLookupCriteria(doc, query);
    }
    return null;
  }

  @JsonIgnore
  protected String checkLookupCriteria(PipelineDocument doc, String query) {
    if (applyLookupCriteriaMatcher == null)
      return query;

    // if applyLookupCriteria has an expression like: x == y then group(1) => x, group(3) => y, group(2) => "=="
    boolean eq = applyLookupCriteriaMatcher.group(3).equals(String.valueOf(doc.getFirstFieldValue(applyLookupCriteriaMatcher.group(1))));
    String op = applyLookupCriteriaMatcher.group(2);
    // Any operator other than "==" can only be "!=", because the constructor accepted nothing
    // else, so the else branch inverts the comparison.
    if ("==".equals(op))
      return eq ? query : null;
    else
      return !eq ? query : null;
  }

  /**
   * Includes the derived parameter sets and matcher alongside the configured values, which helps
   * show how the constructor parsed the templates.
   */
  @Override
  public String toString() {
    return "UpdateRelatedDocConfig{" +
        ", realTimeGetQuery='" + realTimeGetQuery + '\'' +
        ", lookupQuery='" + lookupQuery + '\'' +
        ", lookupSort='" + lookupSort + '\'' +
        ", applyLookupCriteria='" + applyLookupCriteria + '\'' +
        ", fieldsToUpdate=" + fieldsToUpdate +
        ", collection='" + collection + '\'' +
        ", idField='" + idField + '\'' +
        ", commitWithinOverride=" + commitWithinOverride +
        ", secsToCacheRecentlyUpdatedDocs=" + secsToCacheRecentlyUpdatedDocs +
        ", lookupParams=" + lookupParams +
        ", rtgParams=" + rtgParams +
        ", applyLookupCriteriaMatcher=" + applyLookupCriteriaMatcher +
        '}';
  }
}
