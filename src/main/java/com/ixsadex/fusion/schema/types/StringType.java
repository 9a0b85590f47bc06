/*
 * String schema property with optional length limits, a pattern and an encrypted flag.
 */
package com.ixsadex.fusion.schema.types;

/**
 * A string property. An encrypted one is stored encrypted and shown redacted.
 */
public class StringType extends AnyType {
  public static final String TYPE = "string";

  private Integer minLength;
  private Integer maxLength;
  private String pattern;
  private boolean encrypted;

  @Override
  public String getType() {
    return TYPE;
  }

  public Integer getMinLength() {
    return minLength;
  }

  public void setMinLength(Integer minLength) {
    this.minLength = minLength;
  }

  public Integer getMaxLength() {
    return maxLength;
  }

  public void setMaxLength(Integer maxLength) {
    this.maxLength = maxLength;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  /**
   * True when the flag is set or when the inherited hints contain "secret". A "secret" hint
   * therefore marks the property encrypted even after setEncrypted(false).
   */
  public boolean isEncrypted() {
    return encrypted || getHints().contains("secret");
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }
}
