/*
 * Defines the "redirect" rule type, which Jackson builds from JSON through the annotated
 * constructor. It holds a redirect_url on top of the common rule fields kept by Rule. Its own
 * response values are always empty. Applying it to a response instead hands Rule's two-argument
 * applyToResponse a one-entry list that maps the key "redirect" to the stored URL. Equality and
 * hashing extend Rule's with the URL.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.solr.response.AbstractResponse;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The type name ties the JSON type id "redirect" to this class when rules are read
 * polymorphically. The schema override hides response_values in the generated form, since the
 * constructor never accepts them.
 */
@JsonTypeName(RedirectRule.TYPE)
@Annotations.SchemaPropertyOverrides(values =
  @Annotations.SchemaPropertyOverride(field = "response_values", title = "Set Response Values",
                          description = "Key/Value pairs to set in the fusion section of the response.",
                          hints = "hidden")
)
public class RedirectRule extends Rule {
  public static final String TYPE = "redirect";

  /**
   * Marked required only in the generated schema; the constructor itself stores whatever value
   * arrives, including null.
   */
  @Annotations.SchemaProperty(name ="redirect_url", description = "Path or URL to redirect the response to", title = "Redirect", required = true)
  private final String url;

  @JsonCreator
  public RedirectRule(@JsonProperty("id") String id,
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
                      @JsonProperty("redirect_url") String url) {
    // Response values are fixed to an empty list, so none from JSON reach Rule for this type.
    super(id, name, createdOn, updatedOn, enabled, description, matching, priority, searchTerms, tags, groups,
          effectiveRange, filters, Collections.emptyList());
    this.url = url;
  }

  @JsonProperty("redirect_url")
  public String getUrl() {
    return url;
  }

  public void applyToResponse(AbstractResponse response) {
    // Each call builds a fresh one-entry list and delegates to Rule's overload rather than using
    // stored response values; for example, the url "/help" gives the single pair redirect=/help.
    applyToResponse(response, Collections.singletonList(new KeyAndValue("redirect", url)));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Using instanceof lets a subclass of RedirectRule compare equal when Rule's fields and url
    // match.
    if (!(o instanceof RedirectRule)) return false;
    if (!super.equals(o)) return false;
    RedirectRule that = (RedirectRule) o;
    return Objects.equals(url, that.url);
  }

  @Override
  public int hashCode() {
    // Combines Rule's hash with url so objects that are equal under equals hash alike;
    // Objects.hash accepts a null url.
    return Objects.hash(super.hashCode(), url);
  }
}
