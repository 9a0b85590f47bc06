/*
 * Base for query rewrite rules that carry a name, trigger settings (search terms, filters,
 * matching mode, effective range, priority, group) and key/value pairs to write into the fusion
 * section of a search response. Jackson builds instances through the protected constructor, which
 * fills in defaults and copies each incoming list into the rule's own list. The getters return
 * those same lists for serialization. At query time applyToRequest hands the request to a hook
 * that does nothing in this class. applyToResponse merges responseValues into the inner response,
 * combining each one with any value already found under /fusion/<key>. Static helpers normalize
 * filter query strings and turn an underscore-separated type into a display label.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Optional;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.QueryableResponse;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Rule
    extends QueryRewrite
{
  public static String ORIG_Q_PARAM = "orig_q";

  private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
  /**
   * Each of these characters is unescaped when it follows a backslash. The derived regex matches a
   * backslash and then any one of them, with Pattern.quote keeping them literal inside the
   * character class. Replacing the match with $1 turns \: into : and \( into (.
   */
  public static final String SOLR_SPECIAL_CHARACTERS = "+-&|!(){}[]^\"~*?:/";
  public static final String ESCAPED_SPECIAL_CHARS_REGEX =
      "\\\\([" + Pattern.quote(SOLR_SPECIAL_CHARACTERS) + "])";
  /**
   * The alternatives are tried against the whole string. Group 1 captures a name after f= in a
   * {!...} block, group 2 the text between a {!tag...} block and the last colon, group 3 the same
   * after any other {!...} block, and group 4 everything before the last colon of a plain
   * field:value string. Because the groups are greedy, a:b:c gives the field a:b.
   */
  public static final Pattern findFieldNameInFqRegex = Pattern.compile(
      "\\{\\!.*\\sf=(.*?)\\W|\\{!tag.*\\}(.*):.*|\\{\\!.*\\}(.*):.*|(.*):.*");

  /**
   * Captures what lies between the first and the last double quote, allowing an optional
   * parenthesis on either side, so "x" and ("x") both yield x.
   */
  public static final Pattern normalizeFqValueRegex = Pattern.compile("\\(?\\\"(.*)\\\"\\)?");

  /**
   * Canonicalizes a filter query into field:value form. Runs of whitespace become hyphens, a digit
   * 1 to 7 directly before a slash is dropped, and asterisks are removed. Null or empty input, or
   * input that ends up empty, gives an empty string. Example: brand:"Acme Co" becomes
   * brand:"Acme-Co", group 4 gives the field brand, the value "Acme-Co" is cut out after brand:,
   * and the two-argument overload strips the quotes, giving brand:Acme-Co.
   */
  public static final String normalizeFilterValue(String filterValue) {
    String normalized = filterValue == null || filterValue.isEmpty() ? "" :
        filterValue.replaceAll("\\s+", "-").replaceAll("[1-7]/", "/").replace("*", "").trim();
    if (normalized.isEmpty()) return "";
    {
      String fieldName = null;
      Matcher matcher =
          findFieldNameInFqRegex.matcher(normalized);
      if (matcher.matches()) {
        // Keeps the first group that matched; the groups of the other alternatives stay null.
        for (int g = 1; g <= matcher.groupCount(); g++) {
          fieldName = matcher.group(g);
          if (fieldName != null) {
            break;
          }
        }
      }
      if (fieldName != null) {
        String pfx = fieldName +':';
        // The prefix is looked up again in the normalized text. If it is not found, or nothing
        // follows it, the whole string is normalized with an empty prefix instead.
        int at = normalized.indexOf(pfx);
        if (at != -1) {
          normalized = normalized.substring(at + pfx.length()).trim();
          if (normalized.length() > 0) {
            return normalizeFilterValue(pfx, normalized);
          }
        }
      }
    }

    return normalizeFilterValue("", normalized);

  }

  /**
   * Strips one layer of quoting from the value and puts the prefix back in front. A quoted value,
   * with or without parentheses, keeps only the text inside the quotes; otherwise one surrounding
   * pair of parentheses is removed. Backslash escapes of Solr special characters are removed last,
   * across the prefix too, so (a\-b) with prefix f: gives f:a-b.
   */
  public static String normalizeFilterValue(String pfx, String normalized) {
    Matcher m = normalizeFqValueRegex.matcher(normalized);
    if (m.matches()) {
      normalized = pfx + m.group(1);
    } else {
      if (normalized.startsWith("(") && normalized.endsWith(")")) {
        normalized = normalized.substring(1, normalized.length() - 1);
      }
      normalized = pfx + normalized;
    }
    normalized = normalized.replaceAll(ESCAPED_SPECIAL_CHARS_REGEX, "$1");
    return normalized;
  }

  /**
   * Splits on underscores, upper-cases the first letter of each part and joins the parts with
   * spaces, so boost_list becomes Boost List. A part that starts with a non-letter is kept as it
   * is, so top_10 becomes Top 10.
   */
  public static final String displayTypeFromType(String type) {
    if (type == null || type.isEmpty()) return "";
    StringBuilder sb = new StringBuilder();
    for (String next : type.split("_")) {
      if (sb.length() > 0) sb.append(" ");
      char first = next.charAt(0);
      if (Character.isAlphabetic(first)) {
        sb.append(Character.toUpperCase(first));
        if (next.length() > 1) {
          sb.append(next.substring(1));
        }
      } else {
        sb.append(next);
      }
    }
    return sb.toString();
  }

  /**
   * Immutable field name/value pair, used both for trigger filters and for response values.
   * Equality and hash cover both parts, so Rule.equals compares lists of pairs element by element.
   */
  public static class KeyAndValue {
    @Annotations.SchemaProperty(title = "Field Name", required = true)
    public final String key;
    @Annotations.SchemaProperty(title = "Field Value", required = true)
    public final String value;

    @JsonCreator
    public KeyAndValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
      this.key = key;
      this.value = value;
    }

    @JsonProperty("key")
    public String getKey() {
      return key;
    }

    @JsonProperty("value")
    public String getValue() {
      return value;
    }

    @Override public String toString() {
      return "KeyAndValue{" +
             "key='" + key + '\'' +
             ", value='" + value + '\'' +
             '}';
    }

    @Override public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      KeyAndValue that = (KeyAndValue) o;
      return Objects.equals(key, that.key) && Objects.equals(value, that.value);
    }

    @Override public int hashCode() {
      return Objects.hash(key, value);
    }
  }

  @Annotations.SchemaProperty(name = "name", title = "Name", description = "User-friendly name for this rule.",
      required = true)
  protected final String name;

  @Annotations.SchemaProperty(name = "description", title = "Description",
      description = "Short description of what this rule does.")
  protected final String description;

  @Annotations.SchemaProperty(name = "enabled", title = "Enabled", defaultValue = "true",
      description = "Set to false to disable this rule.")
  protected final Boolean enabled;

  @Annotations.SchemaProperty(name = "matching", title = "Match Query Using",
      description = "One of: keywords, text or phrase", defaultValue = "keywords")
  @Annotations.StringProperty(allowedValues = {"keywords", "text", "phrase"})
  protected final String matching; // keywords, text, phrase

  @Annotations.SchemaProperty(name = "groups", title = "Rule Group",
      description = "Group for this rule.")
  protected final String groups;

  @Annotations.SchemaProperty(name = "effective_range", title = "Effective Range",
      description = "Time range when this rule is in effect.")
  protected final List<String> effectiveRange = new LinkedList<>();

  @Annotations.SchemaProperty(name = "priority", title = "Priority", description = "Rule priority")
  private final Integer priority;

  @Annotations.SchemaProperty(name = "search_terms", title = "Search Terms",
      description = "Search terms that trigger this rule.")
  protected final List<String> searchTerms = new LinkedList<>();

  @Annotations.SchemaProperty(name = "filters", title = "Filters",
      description = "Filters used to determine if this rule triggers")
  protected final List<KeyAndValue> filters = new LinkedList<>();

  @Annotations.SchemaProperty(name = "response_values", title = "Set Response Values",
      description = "Key/Value pairs to set in the fusion section of the response.")
  protected final List<KeyAndValue> responseValues = new LinkedList<>();

  /**
   * Called by subclasses during JSON binding. The id goes through uuidIfNeeded, and the base class
   * receives fixed nulls, Review.auto and false for its other settings. A missing enabled becomes
   * true, a missing or empty matching becomes keywords, and a missing priority becomes 1. A null
   * list leaves the matching field empty; a given list is copied into the rule's own list, so
   * later changes to the caller's list do not reach the rule.
   */
  protected Rule(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,

      @JsonProperty("createdOn")
      @JsonDeserialize(using = DateDeser.class, as = Date.class) Date createdOn,

      @JsonProperty("updatedOn")
      @JsonDeserialize(using = DateDeser.class, as = Date.class) Date updatedOn,

      @JsonProperty("enabled") Boolean enabled,
      @JsonProperty("description") String description,
      @JsonProperty("matching") String matching,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("search_terms") List<String> searchTerms,
      @JsonProperty("tags") List<String> tags,
      @JsonProperty("groups") String groups,
      @JsonProperty("effective_range") List<String> effectiveRange,
      @JsonProperty("filters") List<KeyAndValue> filters,
      @JsonProperty("response_values") List<KeyAndValue> responseValues
  ) {
    super(uuidIfNeeded(id), null, null,
          createdOn, updatedOn, null,
          null, Review.auto, false, tags);

    this.name = req("name", name);
    this.enabled = enabled != null ? enabled : true;
    this.description = description;
    this.matching = matching != null && !matching.isEmpty() ? matching : "keywords";
    this.priority = priority != null ? priority : 1;
    this.groups = groups;

    if (searchTerms != null)
      this.searchTerms.addAll(searchTerms);

    if (effectiveRange != null)
      this.effectiveRange.addAll(effectiveRange);

    if (filters != null)
      this.filters.addAll(filters);

    if (responseValues != null)
      this.responseValues.addAll(responseValues);
  }

  /**
   * Both rollup and display_type serialize the same label, derived from getType().
   */
  @JsonProperty("rollup")
  public String getRollup() {
    return getDisplayType();
  }

  @JsonProperty("display_type")
  public String getDisplayType() {
    return displayTypeFromType(getType());
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @JsonProperty("enabled")
  public Boolean isEnabled() { return enabled; }

  @JsonProperty("matching")
  public String getMatching() {
    return matching;
  }

  @JsonProperty("priority")
  public Integer getPriority() {
    return priority;
  }

  /**
   * Returns the live list, so a caller that modifies it changes the rule, including its equals and
   * hashCode.
   */
  @JsonProperty("search_terms")
  public List<String> getSearchTerms() {
    return searchTerms;
  }

  @JsonProperty("groups")
  public String getGroups() {
    return groups;
  }

  @JsonProperty("effective_range")
  public List<String> getEffectiveRange() {
    return effectiveRange;
  }

  @JsonProperty("filters")
  public List<KeyAndValue> getFilters() {
    return filters;
  }

  @Override
  @JsonProperty("doc_type")
  public String getDocType() {
    return "rule";
  }

  @JsonProperty("response_values")
  public List<KeyAndValue> getResponseValues() { return responseValues; }

  /**
   * Does nothing when there are no response values; otherwise delegates to the static merge.
   */
  public void applyToResponse(AbstractResponse response) {
    if (responseValues.isEmpty())
      return;

    applyToResponse(response, responseValues);
  }

  /**
   * Applies Rule Response Values to the provided response, merging them with any values
   * already present under the same key.
   *
   * @param response The response
   * @param kvpList A list of key value pairs to apply to the response.
   */
  public static void applyToResponse(AbstractResponse response, List<KeyAndValue> kvpList) {

    // The casts through Object let the instanceof test compile whatever the declared relationship
    // between the two types. Without a QueryableResponse there is no way to read existing values,
    // so each pair is appended as a one-element list.
    QueryableResponse qr = null;
    if ((Object) response instanceof QueryableResponse)
      qr = (QueryableResponse) (Object) response;

    for (KeyAndValue entry : kvpList) {

      if (qr == null) {
        response.appendStringList(entry.getKey(), Collections.singletonList(entry.value));
        continue;
      }

      // Existing values are read from /fusion/<key>. A list found there is copied and extended, so
      // [a] with the value b gives [a, b]; its elements are assumed to be strings. Any other value
      // is turned into a string and paired with the new value. If nothing is found, the result is
      // just [value].
      Optional<Object> maybe = qr.query("/fusion/" + entry.key);
      if (maybe.isPresent()) {
        Object inResponse = maybe.get();
        if (inResponse instanceof List) {
          List<String> newList = new LinkedList<>();
          newList.addAll((List<String>) inResponse);
          newList.add(entry.value);
          response.appendStringList(entry.getKey(), newList);
          continue;
        }

        response.appendStringList(entry.getKey(),
                                  Arrays.asList(inResponse.toString(), entry.value));
        continue;
      }

      response.appendStringList(entry.getKey(), Collections.singletonList(entry.value));
    }
  }

  /**
   * Passes only the request part to the per-rule hook.
   */
  public void applyToRequest(QueryRequestAndResponse requestAndResponse) {
    applyToRequest(requestAndResponse.request);
  }

  /**
   * The response is optional; when it is absent, only a trace message is logged and no values are
   * applied.
   */
  public void applyToResponse(QueryRequestAndResponse requestAndResponse) {
    if (requestAndResponse.response.isPresent()) {
      Response response = requestAndResponse.response.get();
      applyToResponse(response.getInnerResponse());
    } else {
      log.trace("No response to augment. Response value rules will not applied.");
    }
  }

  /**
   * Does nothing in this class; rules that change the request override it.
   */
  protected void applyToRequest(Request request) {
  }

  /**
   * The uniqueness check is built from the name alone, using an exact-match query.
   */
  @Override
  @JsonIgnore
  public java.util.Optional<String> getUniqueConstraintQuery() {
    return java.util.Optional.of(extactMatchQuery("name", name));
  }

  /**
   * Uses instanceof, unlike the exact class check in KeyAndValue, and requires equality in the
   * base class before it compares every rule field.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Rule)) return false;
    if (!super.equals(o)) return false;
    Rule rule = (Rule) o;
    return Objects.equals(name, rule.name) &&
           Objects.equals(description, rule.description) &&
           Objects.equals(enabled, rule.enabled) &&
           Objects.equals(matching, rule.matching) &&
           Objects.equals(groups, rule.groups) &&
           Objects.equals(effectiveRange, rule.effectiveRange) &&
           Objects.equals(priority, rule.priority) &&
           Objects.equals(searchTerms, rule.searchTerms) &&
           Objects.equals(filters, rule.filters) &&
           Objects.equals(responseValues, rule.responseValues);
  }

  @Override public int hashCode() {
    return Objects.hash(super.hashCode(), name, description, enabled, matching, groups,
                        effectiveRange, priority, searchTerms, filters, responseValues);
  }
}
