/*
 * Attaches a banner URL and optional zone to search responses instead of changing the request. The
 * URL and zone become a single "banner" key/value whose value is a small JSON object string,
 * passed to the inherited applyToResponse. Any configured response values are replaced by an empty
 * list at construction.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

@JsonTypeName(BannerRule.TYPE)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(
        field = "response_values",
        title = "Set Response Values",
        description = "Key/Value pairs to set in the fusion section of the response.",
        hints = "hidden")
})
public class BannerRule extends Rule {

  public static final String TYPE = "banner";

  @Annotations.SchemaProperty(name = "banner_url", title = "Banner URL", description = "URL to a banner, typically an HTML file", required = true)
  private final String url;

  @Annotations.SchemaProperty(name = "zone", title = "Banner Zone", description = "Zone for the banner in the search UI")
  private final String zone;

  // Builds {"url":"...","zone":"..."} with both parts JSON-escaped; a null zone becomes an empty
  // string, while a null URL is formatted as the text null inside the quotes.
  private static final KeyAndValue toKeyValue(String url, String zone) {
    String jsonArrayVal = String.format("{\"url\":\"%s\",\"zone\":\"%s\"}", escapeJson(url), (zone != null) ? escapeJson(zone) : "");
    return new KeyAndValue("banner", jsonArrayVal);
  }

  private static String escapeJson(String s) {
    // quoteAsString escapes quotes, backslashes and control characters, so a value cannot end the
    // surrounding JSON string early.
    return (s == null) ? null : new String(JsonStringEncoder.getInstance().quoteAsString(s));
  }

  @JsonCreator
  public BannerRule(
      @JsonProperty("id") String id,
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
      @JsonProperty("banner_url") String url,
      @JsonProperty("zone") String zone) {
    // An empty list is passed for response values; the banner key/value is supplied at response
    // time instead.
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, searchTerms, tags, groups, effectiveRange, filters, Collections.emptyList());
    this.url = url;
    this.zone = zone;
  }

  @JsonProperty("banner_url")
  public String getUrl() { return url; }

  @JsonProperty("zone")
  public String getZone() { return zone; }

  // Rollup label, e.g. zone "top" gives "Bannertop" and a null zone gives "Banner".
  @JsonProperty("rollup")
  public String getRollup() { return (zone != null) ? "Banner" + zone : "Banner"; }

  @Override
  public void applyToResponse(AbstractResponse response) {
    applyToResponse(response, Collections.singletonList(toKeyValue(url, zone)));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BannerRule)) return false;
    if (!super.equals(o)) return false;
    BannerRule that = (BannerRule) o;
    // Two banners differ when either the URL or the zone differs, on top of the base rule's
    // comparison.
    return Objects.equals(url, that.url) && Objects.equals(zone, that.zone);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), url, zone);
  }
}
