package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * What an import file needs substituted before it can be imported: the declared variables
 * ("properties" section of an export), values already supplied with the file, and the token of
 * the uploaded zip to import once the values are complete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportSubstitutions {
  @JsonProperty("properties")
  public List<ExportContainer.SubstitutedProperty> properties;
  @JsonProperty("values")
  public Map<String, Object> values;
  @JsonProperty("zipFileToken")
  public String zipFileToken;

  public ImportSubstitutions() {
  }
}
