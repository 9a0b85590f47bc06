package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Schema of a string value: allowed values, length bounds, pattern, format, whether it is stored
 * encrypted, and the resource or blob type an id string refers to.
 */
public class StringType extends AnyType<String, StringType> {
  @JsonProperty("enum")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  private Set<String> allowedValues = new LinkedHashSet<>();
  @JsonProperty("minLength")
  private Integer minLength;
  @JsonProperty("maxLength")
  private Integer maxLength;
  @JsonProperty("pattern")
  private String pattern;
  @JsonProperty("format")
  private String format;
  @JsonProperty("encrypted")
  private Boolean encrypted;
  @JsonProperty("reference")
  private String reference;
  @JsonProperty("blobType")
  private String blobReference;

  public static StringType create() {
    return new StringType();
  }

  @Override
  protected StringType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.String;
  }

  /** Adds values to the allowed ones. */
  public StringType withAllowedValues(String... values) {
    allowedValues.addAll(Arrays.asList(values));
    return this;
  }

  public Set<String> getAllowedValues() {
    return allowedValues;
  }

  public StringType withMinLength(int minLength) {
    this.minLength = minLength;
    return this;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public StringType withMaxLength(int maxLength) {
    this.maxLength = maxLength;
    return this;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public StringType withPattern(String pattern) {
    this.pattern = pattern;
    return this;
  }

  public String getPattern() {
    return pattern;
  }

  public StringType withFormat(String format) {
    this.format = format;
    return this;
  }

  public String getFormat() {
    return format;
  }

  /** Only a true value is written out. */
  public StringType withEncrypted(boolean encrypted) {
    this.encrypted = encrypted ? Boolean.TRUE : null;
    return this;
  }

  public boolean isEncrypted() {
    return Boolean.TRUE.equals(encrypted);
  }

  /** The name of the resource type whose id this string holds. */
  public StringType withReference(String reference) {
    this.reference = reference;
    return this;
  }

  public String getReference() {
    return reference;
  }

  /** The name of the blob type whose id this string holds. */
  public StringType withBlobReference(String blobReference) {
    this.blobReference = blobReference;
    return this;
  }

  public String getBlobReference() {
    return blobReference;
  }
}
