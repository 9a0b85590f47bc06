/*
 * Adds Solr facet parameters to outgoing requests and then reorders and filters the facet field
 * values in the response. Each FacetData entry becomes a list of ParamAndValue entries through
 * toParams, and SetParamsRule applies them to the request once facet=true is set if absent. On the
 * way back, applyToResponse hands each configured field's values, together with the response's
 * facet_queries, to that field's FacetData. The FacetData parses the values in whatever json.nl
 * layout Solr used, drops suppressed values and assigns boosts. It then sorts by boost and count,
 * and writes the values back in the same layout. Boosted values also get explicit facet.query
 * params, so their counts can be recovered when they are missing from the returned field values.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Defines a rewrite rule that applies the provided facet parameters to outgoing requests and post-processes the facet
 * results to sort facets and filter suppressed values.
 */
@JsonTypeName(SetFacetsRule.TYPE)
public class SetFacetsRule extends Rule {

  /**
   * Type name under which Jackson serializes and deserializes this Rule subtype.
   */
  public static final String TYPE = "set_facets";

  // There are a couple different ways a facet field can be stored in a Solr response
  enum Json_nl { flat, map, arrmap, arrarr }

  /** simple struct to hold facets and the json_nl format */
  static final class FacetsAndJsonNl {
    final List<Facet> facets;
    final Json_nl json_nl;
    FacetsAndJsonNl(List<Facet> facets, Json_nl json_nl) {
      this.facets = facets;
      this.json_nl = json_nl;
    }
  }

  /** a single facet value, e.g. value=5000, count=1234 */
  static final class Facet implements Comparable<Facet> {
    final String value;
    final int count;
    /**
     * Mutable and zero until orderValuesInResponse assigns it, which it does for each surviving
     * value; zero is how that method recognises values that are neither boosted nor buried.
     */
    int boost;
    Facet(String value, int count) {
      this(value, count, 0);
    }
    Facet(String value, int count, int boost) {
      this.value = value;
      this.count = count;
      this.boost = boost;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof Facet)) return false;
      Facet facet = (Facet) o;
      return count == facet.count && boost == facet.boost && java.util.Objects.equals(value, facet.value);
    }

    @Override
    public int hashCode() {
      return java.util.Objects.hash(value, count, boost);
    }

    @Override
    public int compareTo(Facet that) {
      // Ascending by boost, then by count; callers sort with reverseOrder, so the highest boost
      // comes first and a larger count wins ties.
      return boost != that.boost ? Integer.compare(boost, that.boost) : Integer.compare(count, that.count);
    }
  }

  /**
   * Null and empty properties, including empty value lists, are left out when this is serialized.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
  public static class FacetData implements Serializable {

    @Annotations.SchemaProperty(name="fieldName", title="Facet Field", description = "Identifies a field to be treated as a facet.", required=true)
    private final String fieldName;

    @Annotations.SchemaProperty(name="selectType", title="Select Type", description = "Whether this facet supports single or multiple selections.", defaultValue = "multi")
    @Annotations.StringProperty(allowedValues = { "single", "multi" })
    private final String selectType;

    @Annotations.SchemaProperty(name="type", title="Facet Type", description = "Either field or range facet.", defaultValue = "field")
    @Annotations.StringProperty(allowedValues = { "field", "range" })
    private final String type;

    @Annotations.SchemaProperty(name="sort", title="Facet Sort", description = "Determines the ordering of the facet field constraints.", defaultValue = "count")
    @Annotations.StringProperty(allowedValues = { "index", "count" })
    private final String sort;

    @Annotations.SchemaProperty(name="rangeStart", title="Range Start", description = "Specifies the start of the facet range; required if type is range")
    private final String rangeStart;

    @Annotations.SchemaProperty(name="rangeEnd", title="Range End", description = "Specifies the end of the facet range; required if type is range")
    private final String rangeEnd;

    @Annotations.SchemaProperty(name="rangeGap", title="Range Gap", description = "Specifies the span of the range as a value to be added to the lower bound; required if type is range")
    private final String rangeGap;

    @Annotations.SchemaProperty(name="minCount", title="Min Count", description = "Specifies the minimum counts required for a facet field to be included in the response.")
    private final Integer minCount;

    /**
     * The constructor also enforces the cap of five, keeping the first five non-empty entries.
     */
    @Annotations.SchemaProperty(name="boostValues", title="Boost Values", description = "A list of values to boost, in order you want them included.")
    @Annotations.ArrayProperty(maxItems = 5)
    private final List<String> boostValues = new LinkedList<>();

    @Annotations.SchemaProperty(name="buryValues", title="Bury Values", description = "A list of values to bury, in order you want them included.")
    @Annotations.ArrayProperty(maxItems = 5)
    private final List<String> buryValues = new LinkedList<>();

    @Annotations.SchemaProperty(name="suppressValues", title="Suppress Values", description = "A list of values to remove from the results.")
    @Annotations.ArrayProperty(maxItems = 20)
    private final List<String> suppressValues = new LinkedList<>();

    /**
     * The any-getter writes this map as top-level JSON properties, and it takes part in equals and
     * hashCode.
     */
    protected final Map<String,Object> additionalProperties = new HashMap<>();

    /**
     * Convenience constructor for the scalar properties; the three null lists leave boost, bury
     * and suppress empty.
     */
    FacetData(@JsonProperty("selectType") String selectType,
              @JsonProperty("type") String type,
              @JsonProperty("sort") String sort,
              @JsonProperty("fieldName") String fieldName,
              @JsonProperty("rangeStart") String rangeStart,
              @JsonProperty("rangeEnd") String rangeEnd,
              @JsonProperty("rangeGap") String rangeGap,
              @JsonProperty("minCount") Integer minCount)
    {
      this(selectType, type, sort, fieldName, rangeStart, rangeEnd, rangeGap, minCount, null, null, null);
    }

    @JsonCreator
    public FacetData(@JsonProperty("selectType") String selectType,
                     @JsonProperty("type") String type,
                     @JsonProperty("sort") String sort,
                     @JsonProperty("fieldName") String fieldName,
                     @JsonProperty("rangeStart") String rangeStart,
                     @JsonProperty("rangeEnd") String rangeEnd,
                     @JsonProperty("rangeGap") String rangeGap,
                     @JsonProperty("minCount") Integer minCount,
                     @JsonProperty("boostValues") List<String> boostValues,
                     @JsonProperty("buryValues") List<String> buryValues,
                     @JsonProperty("suppressValues") List<String> suppressValues)
    {
      // Only fieldName is mandatory; unlike the other strings it is stored untrimmed, so it must
      // match the response key exactly.
      if (fieldName == null || fieldName.trim().length() == 0)
        throw new IllegalArgumentException("'fieldName' is required for facet data!");

      this.fieldName = fieldName;

      // Null or blank values fall back to the defaults, and other values are trimmed.
      this.selectType = initOrDefault(selectType, "multi");
      this.type = initOrDefault(type, "field");
      this.sort = initOrDefault(sort, "count");

      // A range facet requires all three range bounds, and each is trimmed; minCount defaults to 0
      // for both types.
      if ("range".equals(this.type)) {
        this.rangeStart = initOrError("rangeStart", rangeStart);
        this.rangeEnd = initOrError("rangeEnd", rangeEnd);
        this.rangeGap = initOrError("rangeGap", rangeGap);
        this.minCount = (minCount != null) ? minCount : 0;
      } else {
        // facet.range parameters make no sense if type is field
        this.rangeStart = null;
        this.rangeEnd = null;
        this.rangeGap = null;
        this.minCount = (minCount != null) ? minCount : 0;
      }

      // Empty strings are dropped before the cap, so ["", "a", "b", "c", "d", "e", "f"] keeps "a"
      // through "e".
      if (boostValues != null) {
        this.boostValues.addAll(
            boostValues.stream().filter(v -> !v.isEmpty()).limit(5).collect(Collectors.toList()));
      }

      if (buryValues != null) {
        this.buryValues.addAll(
            buryValues.stream().filter(v -> !v.isEmpty()).limit(5).collect(Collectors.toList()));
      }

      if (suppressValues != null) {
        this.suppressValues.addAll(
            suppressValues.stream().filter(v -> !v.isEmpty()).limit(20).collect(Collectors.toList()));
      }
    }

    /**
     * Any type other than "field" produces range params. JsonIgnore keeps this method from being
     * serialized as a property.
     */
    @JsonIgnore
    public List<ParamAndValue> toParams() {
      return  "field".equals(type) ? toFieldParams() : toRangeParams();
    }

    protected List<ParamAndValue> toFieldParams() {
      List<ParamAndValue> params = new LinkedList<>();

      // For multi-select the Solr local param {!ex="brand"}brand excludes filters tagged with the
      // field name when counting, so the other choices keep their counts after one is selected.
      String paramValue = "multi".equals(selectType) ? String.format("{!ex=\"%s\"}%s", fieldName, fieldName) : fieldName;
      // APPEND lets several facet fields accumulate on the same parameter name.
      params.add(new ParamAndValue("facet.field", paramValue, ParamAndValue.ParamUpdatePolicy.APPEND));

      // "count" produces no per-field sort param; any other value, such as "index", is sent as-is.
      if (!"count".equals(sort)) {
        String paramName = String.format("f.%s.facet.sort", fieldName);
        params.add(new ParamAndValue(paramName, sort, ParamAndValue.ParamUpdatePolicy.REPLACE));
      }

      // set mincount at the field level
      params.add(new ParamAndValue(String.format("f.%s.facet.mincount", fieldName), minCount.toString(), ParamAndValue.ParamUpdatePolicy.REPLACE));

      // boost into the top-k by adding an explicit facet.query
      for (String v : boostValues) {
        // Each boosted value is also counted as a separate facet.query. orderValuesInResponse
        // looks the count up by the same fqv string when the value is absent from the field's own
        // list.
        params.add(new ParamAndValue("facet.query", fqv(v), ParamAndValue.ParamUpdatePolicy.APPEND));
      }

      return params;
    }

    protected String fqv(String value) {
      // For field "brand" and value "acme" this yields brand:"acme", which is also the key Solr
      // uses in facet_queries.
      return String.format("%s:\"%s\"", fieldName, value);
    }

    protected Object orderValuesInResponse(Object facetValues, Map<String, Object> facetQueries) {

      // Null means the field returned no values, and the caller then leaves the original entry in
      // place.
      FacetsAndJsonNl facets = toFacets(facetValues);
      if (facets == null)
        return null;

      List<Facet> values = facets.facets.stream().filter(v -> !suppressValues.contains(v.value)).collect(Collectors.toList());
      // add any missing boosted values
      int boost = Integer.MAX_VALUE;
      for (String b : boostValues) {
        boolean matched = false;
        for (Facet next : values) {
          if (b.equals(next.value)) {
            --boost;
            next.boost = boost;
            matched = true;
            break;
          }
        }
        if (!matched) {
          // The key must match the facet.query string sent by toFieldParams; the count is cast to
          // Integer.
          Integer count = (Integer)facetQueries.get(fqv(b));
          if (count != null) {
            --boost;
            values.add(new Facet(b, count, boost));
          }
        }
      }

      // spin through the bury list and add a negative boost so they are pushed lower than others
      int bury = 0;
      for (String b : buryValues) {
        for (Facet next : values) {
          if (next.value.equals(b)) {
            --bury;
            next.boost = bury;
          }
        }
      }

      // everything else is at zero boost so let's re-order by count
      for (Facet f : values) {
        if (f.boost == 0) {
          --boost;
          f.boost = boost;
        }
      }

      // Highest boost first; since each boost assigned here is distinct, count rarely decides
      // order.
      values.sort(Comparator.reverseOrder());

      // The result uses the same json.nl layout as the input, so the response shape does not
      // change.
      return expandFacetValues(values, facets.json_nl);
    }

    /**
     * Rebuilds the values in the given layout. Flat is the default branch, and map uses a
     * LinkedHashMap so the sorted order survives.
     */
    static Object expandFacetValues(List<Facet> facets, Json_nl json_nl) {
      switch (json_nl) {
        default: {
          List flat = new ArrayList(facets.size() * 2);
          facets.stream().forEach(f -> {
            flat.add(f.value);
            flat.add(f.count);
          });
          return flat;
        }
        case map: {
          Map<String,Integer> map = new LinkedHashMap<>();
          facets.stream().forEach(f -> {
            Integer integer = map.put(f.value, f.count);
          });
          return map;
        }
        case arrmap: {
          List<Map<String,Integer>> arrmap = new LinkedList<>();
          facets.stream().forEach(f -> arrmap.add(Collections.singletonMap(f.value,f.count)));
          return arrmap;
        }
        case arrarr: {
          List<List<Object>> arrarr = new LinkedList<>();
          facets.stream().forEach(f -> {
            List tmp = new ArrayList(2);
            tmp.add(f.value);
            tmp.add(f.count);
            arrarr.add(tmp);
          });
          return arrarr;
        }
      }
    }

    /**
     * Detects the layout from the container type and, for lists, from the type of the first
     * element. Counts are cast to Integer, and a list whose first element matches no known type
     * yields no facets with the flat layout.
     */
    static FacetsAndJsonNl toFacets(Object values) {
      List<Facet> facets = new LinkedList<>();
      Json_nl json_nl = Json_nl.flat;
      if (values instanceof List) {
        List valueList = (List)values;
        if (valueList.isEmpty())
          return null;

        Object peek = valueList.get(0);
        if (peek instanceof String) {
          // json.nl=flat
          json_nl = Json_nl.flat;
          // Flat pairs alternate value and count: ["red", 10, "blue", 4] gives red=10 and blue=4.
          for (int i=0; i < valueList.size(); i+=2) {
            String value = (String)valueList.get(i);
            facets.add(new Facet(value, (Integer) valueList.get(i + 1)));
          }
        } else if (peek instanceof Map) {
          // json.nl=arrmap
          json_nl = Json_nl.arrmap;
          valueList.stream().forEach(v -> {
            Map m = (Map) v;
            // Each arrmap entry is a single-key map such as {"red": 10}; only its first key is
            // read.
            String key = (String) m.keySet().iterator().next();
            facets.add(new Facet(key, (Integer) m.get(key)));
          });
        } else if (peek instanceof List) {
          // json.nl=arrarr
          json_nl = Json_nl.arrarr;
          valueList.stream().forEach(v -> {
            List m = (List) v;
            // Each arrarr entry is a two-element list such as ["red", 10].
            String key = (String) m.get(0);
            facets.add(new Facet(key, (Integer) m.get(1)));
          });

        }

      } else if (values instanceof Map) {
        // json.nl=map
        json_nl = Json_nl.map;
        // Map layout {"red": 10, "blue": 4}; facet order follows the map's iteration order.
        Map<String,Integer> valueArr = (Map) values;
        if (valueArr.isEmpty())
          return null;
        valueArr.entrySet().stream().forEach(e -> facets.add(new Facet(e.getKey(), e.getValue())));
      } else {
        // Any value that is neither a List nor a Map is rejected.
        throw new IllegalArgumentException("Invalid facet_field structure! Expected json.nl=(flat|arrmap|arrarr|map) but got: " + values + " of type: " + values.getClass().getName());
      }

      return new FacetsAndJsonNl(facets, json_nl);
    }

    /**
     * Starts from the field params, so a range facet also gets facet.field, boost queries and the
     * sort param, and its values are reordered from facet_fields. The range params are appended to
     * them; facet.range.other=all asks Solr for before, after and between counts as well.
     */
    protected List<ParamAndValue> toRangeParams() {
      List<ParamAndValue> params = toFieldParams();
      params.add(new ParamAndValue("facet.range", fieldName, ParamAndValue.ParamUpdatePolicy.APPEND));
      params.add(new ParamAndValue(String.format("f.%s.facet.range.start", fieldName), rangeStart, ParamAndValue.ParamUpdatePolicy.REPLACE));
      params.add(new ParamAndValue(String.format("f.%s.facet.range.end", fieldName), rangeEnd, ParamAndValue.ParamUpdatePolicy.REPLACE));
      params.add(new ParamAndValue(String.format("f.%s.facet.range.gap", fieldName), rangeGap, ParamAndValue.ParamUpdatePolicy.REPLACE));
      params.add(new ParamAndValue(String.format("f.%s.facet.range.other", fieldName), "all", ParamAndValue.ParamUpdatePolicy.REPLACE));
      params.add(new ParamAndValue(String.format("f.%s.facet.mincount", fieldName), minCount.toString(), ParamAndValue.ParamUpdatePolicy.REPLACE));
      return params;
    }

    /**
     * Rejects null or blank input and returns the value trimmed.
     */
    private final String initOrError(String argName, String passedIn) {
      if (passedIn == null || passedIn.trim().length() == 0)
        throw new IllegalArgumentException(argName + " must not be null or empty!");
      return passedIn.trim();
    }

    private final String initOrDefault(String passedIn, String otherwise) {
      return (passedIn != null && passedIn.trim().length() > 0) ? passedIn.trim() : otherwise;
    }

    @JsonAnyGetter
    public Map<String,Object> getAdditionalProperties() { return additionalProperties; }

    @JsonProperty("fieldName")
    public String getFieldName() { return fieldName; }

    @JsonProperty("selectType")
    public String getSelectType() { return selectType; }

    @JsonProperty("type")
    public String getType() { return type; }

    @JsonProperty("sort")
    public String getSort() { return sort; }

    @JsonProperty("rangeStart")
    public String getRangeStart() { return rangeStart; }
    @JsonProperty("rangeEnd")
    public String getRangeEnd() { return rangeEnd; }

    @JsonProperty("rangeGap")
    public String getRangeGap() { return rangeGap; }

    @JsonProperty("minCount")
    public Integer getMinCount() { return minCount; }

    @JsonProperty("boostValues")
    public List<String> getBoostValues() { return boostValues; }

    @JsonProperty("buryValues")
    public List<String> getBuryValues() { return buryValues; }

    @JsonProperty("suppressValues")
    public List<String> getSuppressValues() { return suppressValues; }

    /**
     * Compares every property, including list order and the additional properties.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof FacetData)) return false;
      FacetData facetData = (FacetData) o;
      return Objects.equals(fieldName, facetData.fieldName) &&
             Objects.equals(selectType, facetData.selectType) &&
             Objects.equals(type, facetData.type) &&
             Objects.equals(sort, facetData.sort) &&
             Objects.equals(rangeStart, facetData.rangeStart) &&
             Objects.equals(rangeEnd, facetData.rangeEnd) &&
             Objects.equals(rangeGap, facetData.rangeGap) &&
             Objects.equals(minCount, facetData.minCount) &&
             Objects.equals(boostValues, facetData.boostValues) &&
             Objects.equals(buryValues, facetData.buryValues) &&
             Objects.equals(suppressValues, facetData.suppressValues) &&
             Objects.equals(additionalProperties, facetData.additionalProperties);
    }

    @Override
    public int hashCode() {
      return Objects.hash(fieldName, selectType, type, sort, rangeStart, rangeEnd,
                          rangeGap, minCount, boostValues, buryValues, suppressValues,
                          additionalProperties);
    }

    @Override
    public String toString() {
      // Serializes to JSON with a fresh ObjectMapper and falls back to Object.toString if
      // serialization throws.
      try {
        return new ObjectMapper().writeValueAsString(this);
      } catch (IOException ioexc) { }
      return super.toString();
    }
  }

  /**
   * At least one entry is required, which the constructor enforces.
   */
  @Annotations.SchemaProperty(name="facet_data", title="Facet Fields", description = "Field specific facet parameters.")
  @Annotations.ArrayProperty(minItems = 1)
  private final List<FacetData> facetData = new LinkedList<>();

  @JsonCreator
  public SetFacetsRule(@JsonProperty("id") String id,
                       @JsonProperty("name") String name,
                       @JsonProperty("createdOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date createdOn,
                       @JsonProperty("updatedOn") @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class) Date updatedOn,
                       @JsonProperty("enabled") Boolean enabled,
                       @JsonProperty("description") String description,
                       @JsonProperty("matching") String matching,
                       @JsonProperty("priority") Integer priority,
                       @JsonProperty("search_terms") List<String> searchTerms,
                       @JsonProperty("tags") List<String> tags,
                       @JsonProperty("groups") String groups,
                       @JsonProperty("effective_range") List<String> effectiveRange,
                       @JsonProperty("filters") List<KeyAndValue> filters,
                       @JsonProperty("response_values") List<KeyAndValue> responseValues,
                       @JsonProperty("facet_data") List<FacetData> facetData)
  {
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority,
          searchTerms, tags, groups, effectiveRange, filters, responseValues);
    // A null or empty list is rejected before anything is copied into the rule's own list.
    if (facetData == null || facetData.isEmpty())
      throw new IllegalArgumentException("Must provide at least 1 field in facet_data!");

    this.facetData.addAll(facetData);
  }

  @JsonProperty("facet_data")
  public List<FacetData> getFacetData() { return facetData; }

  /**
   * Applies the set of facet params to the outgoing request.
   */
  public void applyToRequest(Request request) {
    // enable faceting unless the request already sets it
    request.putSingleParamIfAbsent("facet", "true");

    // @see: convertFacetDataToParams
    SetParamsRule.applyToRequest(convertFacetDataToParams(facetData), request);
  }

  /**
   * Does post-processing on the response to re-order facets.
   */
  public void applyToResponse(AbstractResponse response) {
    // The facet sections are keyed by name, such as facet_fields and facet_queries.
    Map<String, Map<String,Object>> facets = response.getFacets();
    if (facets != null && !facets.isEmpty()) {

      // May be null when the response carries no facet_queries section.
      Map<String,Object> facetQueries = facets.get("facet_queries");
      Map<String,Object> facetFields = facets.get("facet_fields");
      if (facetFields != null && !facetFields.isEmpty()) {
        for (FacetData fd : facetData) {
          // Configured fields missing from the response are skipped.
          Object facetValues = facetFields.get(fd.fieldName);
          if (facetValues == null)
            continue;

          Object updated = fd.orderValuesInResponse(facetValues, facetQueries);
          // A null result, from an empty value list, keeps the original entry.
          if (updated != null)
            facetFields.put(fd.fieldName, updated);
        }
        // Written back once after all fields, whenever facet_fields was non-empty.
        response.updateFacets(facets);
      }
    }

    // apply any set values response overrides for the whole facet block
    Rule.applyToResponse(response, responseValues);
  }

  /**
   * Converts the list of facet data into a flat list of individual params.
   */
  protected List<ParamAndValue> convertFacetDataToParams(List<FacetData> facetData) {
    // Concatenates each entry's params in facetData order; a null or empty list gives no params.
    List<ParamAndValue> params = new LinkedList<>();
    if (facetData != null && !facetData.isEmpty()) {
      for (FacetData next : facetData) {
        params.addAll(next.toParams());
      }
    }
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SetFacetsRule)) return false;
    // Equality adds facetData to whatever Rule compares.
    if (!super.equals(o)) return false;
    SetFacetsRule that = (SetFacetsRule) o;
    return Objects.equals(facetData, that.facetData);
  }

  @Override
  public int hashCode() {
    // Combines Rule's hash with facetData, in line with equals.
    return Objects.hash(super.hashCode(), facetData);
  }

}
